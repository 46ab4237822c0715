// Stand-in for the hosting platform's evaluation path; the functions only pass it on.
package com.torneno.core.expr;

public class EvalPath {
}
