// Stand-in for the hosting platform's language model response model.
package com.torneno.calllanguagemodel.models;

/**
 * The text a language model answered.
 */
public class LanguageModelResponse {

    private final String text;

    public LanguageModelResponse(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
