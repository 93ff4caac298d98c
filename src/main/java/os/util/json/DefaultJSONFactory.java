package os.util.json;

import org.json.JSONException;
import org.json.JSONObject;

public class DefaultJSONFactory
{
    /**
     * One instance is shared by every caller.
     */
    private static final DefaultJSONFactory instance = new DefaultJSONFactory();

    public static DefaultJSONFactory getInstance()
    {
        return instance;
    }

    /**
     * @throws JSONException when the text is no JSON object
     */
    public JSONObject jsonObject(String text)
            throws JSONException
    {
        // The text must be a single JSON object, starting with '{'.
        return new JSONObject(text);
    }
}
