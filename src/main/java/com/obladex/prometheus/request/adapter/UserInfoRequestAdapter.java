/*
 * Converts a UserInfoRequest to and from a JSON object with seven keys (profile, pedometer,
 * latest_goal, user, third_parties, statistics and goal_settings), each mapped to one field of the
 * request. Neither method converts a member itself. Each value is handed to Gson's context with an
 * explicit type, so adapters registered for those model types take part. Both methods use the same
 * key names, so output can be read back.
 */
package com.obladex.prometheus.request.adapter;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.gson.reflect.TypeToken;
import com.obladex.prometheus.models.Goal;
import com.obladex.prometheus.models.GoalSettings;
import com.obladex.prometheus.models.Pedometer;
import com.obladex.prometheus.models.Profile;
import com.obladex.prometheus.models.User;
import com.obladex.prometheus.request.UserInfoRequest;
import com.obladex.prometheus.social.models.Statistics;
import com.obladex.prometheus.social.models.ThirdParty;

import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;

public class UserInfoRequestAdapter implements JsonSerializer<UserInfoRequest>, JsonDeserializer<UserInfoRequest> {

  @Override
  public UserInfoRequest deserialize(JsonElement jsonElement, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {

    // Gson throws IllegalStateException here if the top-level element is not a JSON object, for
    // example an array or a primitive.
    JsonObject jsonObject = jsonElement.getAsJsonObject();

    // A missing key makes get return null, and Gson's context turns a null element into a null
    // field instead of failing.
    Profile profile = context.deserialize(jsonObject.get("profile"), new TypeToken<Profile>() {
    }.getType());

    Pedometer pedometer = context.deserialize(jsonObject.get("pedometer"), new TypeToken<Pedometer>() {
    }.getType());

    Goal lastGoal = context.deserialize(jsonObject.get("latest_goal"), new TypeToken<Goal>() {
    }.getType());
    User user = context.deserialize(jsonObject.get("user"), new TypeToken<User>() {
    }.getType());

    // The anonymous TypeToken subclass keeps the List element type through erasure, so entries
    // become ThirdParty objects rather than generic maps.
    List<ThirdParty> thirdParties = context.deserialize(jsonObject.get("third_parties"), new TypeToken<List<ThirdParty>>() {
    }.getType());

    Statistics statistics = context.deserialize(jsonObject.get("statistics"), new TypeToken<Statistics>() {
    }.getType());

    // LinkedHashMap keeps the goal settings in the order their keys appear in the JSON object.
    LinkedHashMap<String,GoalSettings> goalSettingsList = context.deserialize(jsonObject.get("goal_settings"), new TypeToken<LinkedHashMap<String,GoalSettings>>() {
    }.getType());

    // The request is built with a null constructor argument and then filled by direct field
    // assignment.
    UserInfoRequest req = new UserInfoRequest(null);
    req.profile = profile;
    req.lastGoal = lastGoal;
    req.pedometer = pedometer;
    req.user = user;
    req.thirdParties = thirdParties;
    req.statistics = statistics;
    req.goalSettingsList = goalSettingsList;

    return req;
  }

  @Override
  public JsonElement serialize(UserInfoRequest userInfoReq, Type t, JsonSerializationContext context) {
    JsonObject jsonObject = new JsonObject();
    // Keys mirror those read in deserialize; the lastGoal field is written under latest_goal.
    jsonObject.add("profile", context.serialize(userInfoReq.profile, new TypeToken<Profile>() {
    }.getType()));
    jsonObject.add("pedometer", context.serialize(userInfoReq.pedometer, new TypeToken<Pedometer>() {
    }.getType()));
    jsonObject.add("latest_goal", context.serialize(userInfoReq.lastGoal, new TypeToken<Goal>() {
    }.getType()));
    jsonObject.add("user", context.serialize(userInfoReq.user, new TypeToken<User>() {
    }.getType()));
    jsonObject.add("third_parties", context.serialize(userInfoReq.thirdParties, new TypeToken<List<ThirdParty>>() {
    }.getType()));
    jsonObject.add("statistics", context.serialize(userInfoReq.statistics, new TypeToken<Statistics>() {
    }.getType()));
    // Uses the same LinkedHashMap type token as deserialize, so entries are written in the map's
    // iteration order.
    jsonObject.add("goal_settings", context.serialize(userInfoReq.goalSettingsList, new TypeToken<LinkedHashMap<String,GoalSettings>>() {
    }.getType()));
    return jsonObject;
  }

}
