package com.torneno.recordsampledatageneration;

import com.torneno.core.expr.AppianScriptContext;
import com.torneno.core.expr.Domain;
import com.torneno.core.expr.Id;
import com.torneno.core.expr.exceptions.ScriptException;
import com.torneno.core.expr.fn.FunctionSupplier;
import com.torneno.core.expr.portable.Value;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.nio.file.Path;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Builds the module's Spring context on host data, as the host does, and calls the functions of
 * its supplier by name.
 */
final class SampleDataHost implements AutoCloseable {
    final AnnotationConfigApplicationContext spring;
    final AppianScriptContext context = new AppianScriptContext("tester");
    private final FunctionSupplier supplier;

    private SampleDataHost(String resource) throws Exception {
        if (resource != null) {
            System.setProperty("hostData", Path.of(SampleDataHost.class.getResource(resource).toURI()).toString());
        }
        try {
            spring = new AnnotationConfigApplicationContext(RecordSampleDataGenerationSpringConfig.class);
        } finally {
            System.clearProperty("hostData");
        }
        supplier = spring.getBean(FunctionSupplier.class);
    }

    /** On the sample host data that the README's start uses. */
    static SampleDataHost sample() throws Exception {
        return new SampleDataHost(null);
    }

    /** On the test host data with the other branches. */
    static SampleDataHost branches() throws Exception {
        return new SampleDataHost("/branches-host-data.json");
    }

    /** Arguments that are not values go in as the host reads them from JSON. */
    Value call(String name, Object... arguments) throws ScriptException {
        Value[] values = new Value[arguments.length];
        for (int i = 0; i < arguments.length; i++) {
            Object argument = arguments[i] instanceof String s && s.startsWith("json:")
                    ? new Gson().fromJson(s.substring(5), Object.class) : arguments[i];
            values[i] = Value.valueOf(context.getSession(), argument);
        }
        return supplier.get(new Id(Domain.SYS, name)).eval(null, values, context);
    }

    static JsonElement json(Value value) {
        return JsonParser.parseString(value.toJson());
    }

    @Override
    public void close() {
        spring.close();
    }
}
