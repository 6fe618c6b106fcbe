/*
 * Applies the database changes that a raw XML resource lists for one old version number. The
 * resource is read into a string, parsed to a DOM, and the matching version element is picked by
 * XPath. For that version it creates the listed tables, then recreates the reset tables, then runs
 * ADD COLUMN statements for each alter entry. Each table entry is a fully qualified class name
 * that is loaded with Class.forName and handed to DatabaseHelper.
 */
package com.obladex.prometheus.utils;

import android.content.res.Resources;
import android.text.TextUtils;

import com.obladex.prometheus.PrometheusApplication;
import com.obladex.prometheus.R;

import java.io.InputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class UpgradeDatabaseUtils {
    /**
     * Each element becomes the value of its first child node; a null or empty list gives an empty
     * list, not null.
     */
    private static List<String> getListOfTableNameFromElements(List<Element> listTableNameElements) {
        List<String> listTableNames = new ArrayList<>();
        int countElements = listTableNameElements != null ? listTableNameElements.size() : 0;
        if (countElements > 0) {
            for (Element tableNameElement : listTableNameElements) {
                listTableNames.add(XMLParserUtils.getElementValue(tableNameElement));
            }
        }
        return listTableNames;
    }

    /**
     * Decodes the bytes with the platform default charset; any exception is printed and yields
     * null, which is then passed on to getDomElement.
     */
    private static String readRawFile(int resourceId) {
        String xmlContent = null;
        try {
            Resources resources = PrometheusApplication.getContext().getResources();
            InputStream fileReader = resources.openRawResource(resourceId);
            try {
                byte[] utfBuffer = new byte[fileReader.available()];
                fileReader.read(utfBuffer);
                xmlContent = new String(utfBuffer);
            } finally {
                // Runs in finally so the stream is closed even when the read throws.
                fileReader.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return xmlContent;
    }

    /**
     * A ClassNotFoundException from an unknown class name, or an SQLException from DatabaseHelper,
     * stops the remaining steps; changes already made by earlier steps are not undone here.
     */
    public static void updateDatabaseFromOldVersion(int version) throws SQLException,
            ClassNotFoundException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        String xml = readRawFile(R.raw.upgrade_database);
        Document doc = XMLParserUtils.getDomElement(xml);
        // The version is inserted unquoted, so XPath compares the name attribute as a number; for
        // example, version 3 gives "/old_versions/version[@name=3]".
        String versionExpression = "/old_versions/version[@name=" + version + "]";
        String createTableExpression = versionExpression + "/create/table";
        String resetTableExpression = versionExpression + "/reset/table";
        String alterExpression = versionExpression + "/alter";
        String sqlScriptExpression = versionExpression + "/sql";
        DatabaseHelper databaseHelper = DatabaseHelper.getHelper();
        // create new table
        List<String> listCreateTables = getListOfTableNameFromElements
                (XMLParserUtils.getListElementsFromXPathExpression(doc, xpath, createTableExpression));
        // Create entries run before reset and alter entries, in document order.
        for (String tableName : listCreateTables) {
            databaseHelper.createTable(Class.forName(tableName));
        }
        // reset table (delete & create new table)
        List<String> listResetTable = getListOfTableNameFromElements
                (XMLParserUtils.getListElementsFromXPathExpression(doc, xpath, resetTableExpression));
        for (String tableName : listResetTable) {
            databaseHelper.recreateTable(Class.forName(tableName));
        }
        // alter table
        List<Element> listAlterElements = XMLParserUtils.getListElementsFromXPathExpression(doc, xpath, alterExpression);
        // An alter entry whose class or table name could not be resolved is skipped without any
        // error; otherwise one statement runs for each add_column, in order.
        for (Element alterNode : listAlterElements) {
            AlterScriptModel alterScriptModel = new AlterScriptModel(alterNode);
            if (alterScriptModel.hasValidData()) {
                for (String script : alterScriptModel.scripts) {
                    databaseHelper.alterTable(Class.forName(alterScriptModel.className), script
                    );
                }
            }
        }
    }

    /**
     * Holds one alter element's class name, the table name derived from that class, and its
     * prepared ALTER statements.
     */
    private static class AlterScriptModel {
        /**
         * Example: table user, column age and type INTEGER give "ALTER TABLE `user` ADD COLUMN age
         * INTEGER;". The column name and type go in unquoted, so the type text may carry extra
         * clauses.
         */
        private static final String ALTER_TABLE_FORMAT="ALTER TABLE `%s` ADD COLUMN %s %s;";
        private String className;
        private String tableName;
        private List<String> scripts=new ArrayList<>();

        public AlterScriptModel(Element alterNode) {
            if (alterNode != null) {
                // The class name is the text of the first "table" descendant.
                className = XMLParserUtils.getFirstElementValueByTagName(alterNode, "table");
                try {
                    // An unknown class leaves tableName null, which makes hasValidData return
                    // false.
                    tableName = DatabaseConfigUtils.getTableName(Class.forName(className));
                } catch (ClassNotFoundException e) {
                    tableName = null;
                    e.printStackTrace();
                }
                List<Element> listAddColumnElements = XMLParserUtils.getElementsByTagName(alterNode, "add_column");
                for (Element addColumnElement : listAddColumnElements) {
                    String columnName = XMLParserUtils.getElementValue(XMLParserUtils.getFirstElementByTagName(addColumnElement, "column_name"));
                    String columnType = XMLParserUtils.getElementValue(XMLParserUtils.getFirstElementByTagName(addColumnElement, "column_type"));
                    scripts.add(String.format(ALTER_TABLE_FORMAT, tableName, columnName, columnType));
                }
            }
        }

        /**
         * Both the class name and the table name must be non-empty.
         */
        public boolean hasValidData() {
            return !(TextUtils.isEmpty(tableName) || TextUtils.isEmpty(className));
        }
    }
}
