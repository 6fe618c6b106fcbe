/*
 * Gson serializer and deserializer for Goal in which both methods produce null: deserialize
 * ignores the JSON element and returns null, and serialize returns null for any Goal.
 */
package com.obladex.prometheus.request.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.obladex.prometheus.models.Goal;

import java.lang.reflect.Type;

public class GoalAdapter implements JsonSerializer<Goal>, JsonDeserializer<Goal> {

    @Override
    public Goal deserialize(JsonElement src, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

        // Stays null because nothing is read from src before it is returned.
        Goal currentGoal = null;

        return currentGoal;
    }

    @Override
    public JsonElement serialize(Goal goal, Type t, JsonSerializationContext context) {

        return null;

    }

}
