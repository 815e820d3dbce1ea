/*
 * Keeps the operator and its arguments so that evaluate(Feature) can work them out in Java; the
 * SDK's Expression has no such method, since its native renderer evaluates expressions.
 */
package com.mapbox.mapboxsdk.style.expressions;

import com.mapbox.geojson.Feature;

import java.util.Objects;

/**
 * Stand-in for the Mapbox Maps SDK's style expressions, with the operators that the app's feature
 * filters use, evaluated against a feature by {@link #evaluate(Feature)}. "$id" stands for the
 * feature's id.
 */
public class Expression {

    private final String operator;
    private final Object[] arguments;

    private Expression(String operator, Object... arguments) {
        this.operator = operator;
        this.arguments = arguments;
    }

    public static Expression has(String key) {
        return new Expression("has", key);
    }

    public static Expression eq(Expression compareOne, String compareTwo) {
        return new Expression("==", compareOne, compareTwo);
    }

    public static Expression get(String key) {
        return new Expression("get", key);
    }

    public static Expression all(Expression... input) {
        return new Expression("all", (Object[]) input);
    }

    public Object evaluate(Feature feature) {
        switch (operator) {
            case "has":
                String key = (String) arguments[0];
                return "$id".equals(key) ? feature.id() != null : feature.hasProperty(key);
            case "==":
                return Objects.equals(((Expression) arguments[0]).evaluate(feature), arguments[1]);
            case "all":
                for (Object argument : arguments) {
                    if (!Boolean.TRUE.equals(((Expression) argument).evaluate(feature))) {
                        return false;
                    }
                }
                return true;
            default:
                return feature.hasProperty((String) arguments[0]) ? feature.getStringProperty((String) arguments[0]) : null;
        }
    }
}
