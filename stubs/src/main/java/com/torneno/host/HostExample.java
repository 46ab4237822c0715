// Stand-in for the hosting platform's part: builds the module's Spring context on the host data,
// then evaluates one function call a line from standard input (see README).
package com.torneno.host;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.fn.Function;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Type;
import com.torneno.core.expr.portable.Value;
import com.torneno.recordsampledatageneration.RecordSampleDataGenerationSpringConfig;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

public final class HostExample {
    /** "$N" is the N-th call's result; "$N.key" a key of that result's map, and so on. */
    private static final Pattern RESULT_REFERENCE = Pattern.compile("\\$(\\d+)((?:\\.[^.]+)*)");

    private HostExample() {}

    /** Arguments: the host data file, the sample when none is named. */
    public static void main(String[] args) throws Exception {
        if (args.length > 0) {
            System.setProperty("hostData", args[0]);
        }
        try (AnnotationConfigApplicationContext spring =
                new AnnotationConfigApplicationContext(RecordSampleDataGenerationSpringConfig.class)) {
            FunctionSupplier supplier = spring.getBean(FunctionSupplier.class);
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            List<Value> results = new ArrayList<>();
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.isBlank()) {
                    continue;
                }
                Value result = null;
                try {
                    result = call(supplier, line, results);
                    System.out.println(result == null ? "null" : result.toJson());
                } catch (Exception e) {
                    StringBuilder error = new StringBuilder("error:");
                    for (Throwable t = e; t != null; t = t.getCause()) {
                        error.append(' ').append(t);
                    }
                    System.out.println(error.toString().replace('\n', ' '));
                }
                results.add(result);
            }
        }
    }

    /** A JSON array of the function's name and its arguments. */
    static Value call(FunctionSupplier supplier, String line, List<Value> results) throws Exception {
        JsonArray call = JsonParser.parseString(line).getAsJsonArray();
        String name = call.get(0).getAsString();
        Function function = supplier.get(new Id(Domain.SYS, name));
        if (function == null) {
            throw new IllegalArgumentException("No function " + name);
        }
        AppianScriptContext context = new AppianScriptContext(System.getProperty("user.name"));
        Value[] arguments = new Value[call.size() - 1];
        for (int i = 1; i < call.size(); i++) {
            Object argument = new Gson().fromJson(call.get(i), Object.class);
            Matcher reference = argument instanceof String s ? RESULT_REFERENCE.matcher(s) : null;
            if (reference != null && reference.matches()) {
                Value value = results.get(Integer.parseInt(reference.group(1)) - 1);
                for (String key : reference.group(2).split("\\.")) {
                    value = key.isEmpty() ? value : Type.MAP.castStorage(value, context).get(key);
                }
                arguments[i - 1] = value;
            } else {
                arguments[i - 1] = Value.valueOf(context.getSession(), argument);
            }
        }
        return function.eval(null, arguments, context);
    }
}
