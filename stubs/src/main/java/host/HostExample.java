// Plays the host server's part: for the DBAType on its command line it sets what that host sets, runs the DB analyzer and exits with its result.
package host;

import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.parser.DataDictionaryParser;
import com.adventnet.nms.util.PureUtils;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAConstants.DBAType;
import com.calvodex.itom.healthchecker.dbanalyzer.DBAStarter;
import com.zoho.dddiff.AddedElement;
import com.zoho.dddiff.DataDictionaryDiff;
import com.zoho.dddiff.ModifiedElement;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.w3c.dom.Element;

public class HostExample {

    /** java host.HostExample SCHEDULER|PPM|BACKUP|DBMIGRATION (run in the server home); exit 0 when the check passes, -1 otherwise. */
    public static void main(String[] args) throws Exception {
        System.exit(run(DBAType.valueOf(args[0])) ? 0 : -1);
    }

    public static boolean run(DBAType type) throws Exception {
        return new DBAStarter(type).doDBHealthCheck(hostProps(type));
    }

    /** The DBAType and, for a patch install (PPM), the patch's system properties, dictionary diff and new-change maps. */
    public static Properties hostProps(DBAType type) throws Exception {
        Properties props = new Properties();
        props.put(DBAConstants.PROPS_TYPE_KEY, type);
        if (type == DBAType.PPM) {
            System.setProperty("server.dir", PureUtils.rootDir);
            System.setProperty("patchversion", System.getProperty("patchversion", "1.1"));
            System.setProperty("context", System.getProperty("context", "inventory"));
            System.setProperty("isAllowDBChanges", System.getProperty("isAllowDBChanges", "true"));
            System.setProperty("BaseBuildNumber", System.getProperty("BaseBuildNumber", "127400"));
            File oldDD = new File(PureUtils.rootDir, "conf/Inventory/data-dictionary.xml");
            File newDD = new File(PureUtils.rootDir, "Patch/" + System.getProperty("patchversion") + "/" + System.getProperty("context")
                    + "/PreInstall/conf/itomhealthchecker/conf/Inventory/data-dictionary.xml");
            DataDictionaryDiff diff = new DataDictionaryDiff(oldDD, newDD);
            props.put(DBAConstants.PROPS_PPM_DD_DIFF, diff);
            props.put(DBAConstants.PROPS_DD_NEW_CHANGE_DETAILS, newChangeDetails(diff, newDD));
        }
        return props;
    }

    /** The maps DDNewChangeAnalyzeUtil scans, keyed by table name. */
    static Properties newChangeDetails(DataDictionaryDiff diff, File newDD) throws Exception {
        Map<String, List<String>> notNullAdded = new HashMap<>(), ukAdded = new HashMap<>(), pkModified = new HashMap<>();
        Map<String, Map<String, Integer>> sizeReduced = new HashMap<>();
        Map<String, Map<String, String>> typeModified = new HashMap<>();
        Map<String, Map<String, List<String>>> ukModified = new HashMap<>();
        for (Object change : diff.getAllChanges()) {
            if (change instanceof ModifiedElement) {
                ModifiedElement modified = (ModifiedElement) change;
                String table = modified.getTableName();
                Element oldEl = modified.getOldElement(), newEl = modified.getNewElement();
                String name = newEl.getAttribute("name");
                if ("COLUMN".equals(modified.getType())) {
                    if (!"false".equals(oldEl.getAttribute("nullable")) && "false".equals(newEl.getAttribute("nullable"))) {
                        notNullAdded.computeIfAbsent(table, k -> new ArrayList<>()).add(name);
                    }
                    if (!"true".equals(oldEl.getAttribute("unique")) && "true".equals(newEl.getAttribute("unique"))) {
                        ukAdded.computeIfAbsent(table, k -> new ArrayList<>()).add(name);
                    }
                    if (!oldEl.getAttribute("data-type").equalsIgnoreCase(newEl.getAttribute("data-type"))) {
                        typeModified.computeIfAbsent(table, k -> new HashMap<>()).put(name, newEl.getAttribute("data-type").toUpperCase());
                    } else if (newEl.hasAttribute("max-size") && (!oldEl.hasAttribute("max-size")
                            || Integer.parseInt(newEl.getAttribute("max-size")) < Integer.parseInt(oldEl.getAttribute("max-size")))) {
                        sizeReduced.computeIfAbsent(table, k -> new HashMap<>()).put(name, Integer.valueOf(newEl.getAttribute("max-size")));
                    }
                } else if ("PK".equals(modified.getType()) && !oldEl.getAttribute("columns").equals(newEl.getAttribute("columns"))) {
                    pkModified.put(table, columns(newEl));
                } else if ("UK".equals(modified.getType()) && !oldEl.getAttribute("columns").equals(newEl.getAttribute("columns"))) {
                    ukModified.computeIfAbsent(table, k -> new HashMap<>()).put(name, columns(newEl));
                }
            } else if (change instanceof AddedElement && "UK".equals(((AddedElement) change).getType())) {
                Element newEl = ((AddedElement) change).getElement();
                ukModified.computeIfAbsent(((AddedElement) change).getTableName(), k -> new HashMap<>()).put(newEl.getAttribute("name"), columns(newEl));
            }
        }
        Map<String, TableDefinition> newTDs = new HashMap<>();
        for (TableDefinition td : DataDictionaryParser.getDataDictionary(newDD.toURI().toURL()).getTableDefinitions()) {
            newTDs.put(td.getTableName(), td);
        }
        Properties details = new Properties();
        details.put(DBAConstants.PROPS_DD_NOT_NULL_ADDED_COLUMN, notNullAdded);
        details.put(DBAConstants.PROPS_DD_UK_ADDED_COLUMN, ukAdded);
        details.put(DBAConstants.PROPS_DD_MAX_SIZE_REDUCED_COLUMN, sizeReduced);
        details.put(DBAConstants.PROPS_DD_DATA_TYPE_MODIFIED_COLUMN, typeModified);
        details.put(DBAConstants.PROPS_DD_PK_CONSTRAINT_MODIFIED_COLUMN, pkModified);
        details.put(DBAConstants.PROPS_DD_UK_CONSTRAINT_MODIFIED_COLUMN, ukModified);
        details.put(DBAConstants.PROPS_DD_TABLE_NEW_TD_DETAILS, newTDs);
        return details;
    }

    private static List<String> columns(Element key) {
        List<String> columns = new ArrayList<>();
        for (String column : key.getAttribute("columns").split(",")) {
            columns.add(column.trim());
        }
        return columns;
    }
}
