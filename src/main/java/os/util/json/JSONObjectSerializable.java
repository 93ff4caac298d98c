package os.util.json;

import org.json.JSONObject;

/**
 * An object that writes itself to, and reads itself from, a JSON object.
 */
public interface JSONObjectSerializable
{
    JSONObject toJSON();

    /**
     * Fills this object from jo rather than returning a new one.
     */
    void fromJSON(JSONObject jo);

    String getJSONObjectName();
}
