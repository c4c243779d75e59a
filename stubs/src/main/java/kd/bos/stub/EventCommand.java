/*
 * Part of the host-platform stand-in: the runner's event command, as the platform hands a business
 * event to a subscribed plug-in:
 *   event PLUGIN ENTITY KEYS [DATA.json]   KEYS: the business keys, comma separated;
 *                                           DATA: {"<entity>": [rows], "sql": [...], "show": [entities]}
 * It loads the data, calls handleEvent with an entity event, prints its result, then the stored rows
 * of each "show" entity.
 */
package kd.bos.stub;

import java.util.Arrays;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.dataentity.entity.DynamicObject;

public final class EventCommand {
    private EventCommand() {
    }

    public static void main(String[] args) throws Exception {
        JSONObject data = args.length > 3 ? Runner.read(args[3]) : new JSONObject();
        Runner.load(data);
        IEventServicePlugin plugin = (IEventServicePlugin) Class.forName(args[0]).getDeclaredConstructor().newInstance();
        // The event number is always ENTITY + "_audit" here, whatever event the plug-in is
        // subscribed to on the platform.
        EntityEvent evt = new EntityEvent(args[1] + "_audit", args[1], Arrays.asList(args[2].split(",")));
        System.out.println(Runner.print(plugin.handleEvent(evt)));
        JSONArray show = data.getJSONArray("show");
        for (int i = 0; show != null && i < show.size(); i++) {
            for (DynamicObject o : Store.loadAll(MetaLoader.get(show.getString(i)))) {
                System.out.println(Runner.print(o));
            }
        }
    }
}
