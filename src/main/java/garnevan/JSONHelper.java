/*
 * Parses a JSON string into a JSONObject, turning any IOException into a null result.
 */
package garnevan;

import com.ibm.json.java.JSONObject;

import java.io.IOException;

public class JSONHelper
{
    public static JSONObject parse(String json)
    {
        try {
            return JSONObject.parse(json);
        } catch (IOException e) {
            // Callers must check for null before using the result.
            return null;
        }
    }
}
