// Stand-in for the CDP face check library (not served): parses an answer into a BaseModel whose data is of the given class.
package library.cdpdata.com.cdplibrary.util;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import library.cdpdata.com.cdplibrary.bean.BaseModel;

public class GsonUtils {
    private static final GsonUtils instance = new GsonUtils();
    private final Gson gson = new Gson();

    public static GsonUtils getInstance() {
        return instance;
    }

    public BaseModel fromJson(String json, Class<?> dataClass) {
        JsonObject object = JsonParser.parseString(json).getAsJsonObject();
        BaseModel model = new BaseModel();
        model.data = gson.fromJson(object.get("data"), dataClass);
        model.msg = gson.fromJson(object.get("msg"), String.class);
        return model;
    }
}
