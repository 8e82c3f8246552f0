/*
 * Exercises the property library against a PropSheetServer wired once over an in-memory H2
 * database and a temporary store folder. Most tests create data in one inTransaction call and
 * check it in a second. That way the checks see committed data loaded again, not the objects just
 * built, and returned ids carry the link between the two calls. PropertyConfiguration is a shared
 * singleton, so the event sender and sheet lookup that some tests install are cleared after every
 * test.
 */
package com.torrotix.air.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.lookup.PropSheetHelpersLookup;
import com.torrotix.air.property.lookup.PropSheetHelpersLookupType;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_def.PropDefCreatedEvent;
import com.torrotix.air.property.prop_def.PropDefDeletedEvent;
import com.torrotix.air.property.prop_def.http.HttpPropInfoHelper;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.web.PropSheetServer;
import com.torrotix.air.vc.Handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.Mockito;

/**
 * Sheets, values and definitions in the database, through the wiring of PropSheetServer.
 */
public class PropSheetLibraryTest {
    @ClassRule
    public static TemporaryFolder store = new TemporaryFolder();

    private static PropSheetServer server;

    private final PropertyConfiguration config = PropertyConfiguration.getInstance();

    @BeforeClass
    public static void startServer() {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive between connections, so data
        // committed in one transaction is still there for the next.
        server = new PropSheetServer("jdbc:h2:mem:propSheetLibrary;DB_CLOSE_DELAY=-1", store.getRoot());
    }

    /**
     * Both hooks are process-wide; left set, one test's event sender or lookup would run during
     * later tests.
     */
    @After
    public void resetConfiguration() {
        config.setEventSender(null);
        config.setPropSheetLookup(null);
    }

    private static PropSheetFactory sheets() {
        return PropSheetFactoryRegistry.getFactory();
    }

    private static PropSheetDefFactory defs() {
        return PropSheetDefFactoryRegistry.getFactory();
    }

    /**
     * Reads its arguments as alternating names and values, so map("a", "1", "b", "2") gives {a=1,
     * b=2}; an odd count throws at the last name.
     */
    private static Map<String, String> map(String... namesAndValues) {
        Map<String, String> result = new HashMap<String, String>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            result.put(namesAndValues[i], namesAndValues[i + 1]);
        }
        return result;
    }

    /**
     * Found sheets are compared as a set of ids, so the check ignores their order and object
     * identity.
     */
    private static Set<UUID> ids(List<PropSheet> propSheets) {
        return propSheets.stream().map(PropSheet::getId).collect(Collectors.toSet());
    }

    /**
     * Given values win over defaults: host is db1 from the map, port falls back to 5432, and the
     * sheet takes its name from the definition.
     */
    @Test
    public void sheetFromDefinitionKeepsDefaultsValuesAndDefinition() throws Exception {
        // Both ids are returned in an array because the lambda can hand back only one value.
        UUID[] ids = server.inTransaction(() -> {
            PropSheetDef def = defs().createPropSheetDef(null, "database");
            def.createPropDef(PropDefType.TEXT, "host").setDefaultValue("localhost");
            def.createPropDef(PropDefType.TEXT, "port").setDefaultValue("5432");
            PropSheet sheet = sheets().createPropSheet(null, def, map("host", "db1"));
            return new UUID[] { def.getId(), sheet.getId() };
        });

        server.inTransaction(() -> {
            PropSheet sheet = sheets().getPropSheetForId(ids[1]);
            assertEquals(ids[0], sheet.getPropSheetDef().getId());
            assertEquals("database", sheet.getName());
            assertEquals("db1", sheet.getPropValue("host"));
            assertEquals("5432", sheet.getPropValue("port"));
            return null;
        });
    }

    /**
     * A sheet made from a template sheet reads through to it for names it does not set, and
     * changing or clearing the template changes what it reads.
     */
    @Test
    public void templateValuesAreInheritedAndOverridden() throws Exception {
        UUID id = server.inTransaction(() -> {
            PropSheet base = sheets().createPropSheet(null, "base");
            base.setPropValue("a", "1");
            base.setPropValue("b", "2");
            // Only b is set on the new sheet, so a must come from base.
            return sheets().createPropSheet(null, base, map("b", "3")).getId();
        });

        server.inTransaction(() -> {
            PropSheet sheet = sheets().getPropSheetForId(id);
            assertEquals("1", sheet.getPropValue("a"));
            assertEquals("3", sheet.getPropValue("b"));
            assertEquals("2", sheet.getTemplate().getPropValue("b"));
            // The list and the map merge both levels, with the sheet's own value winning: a=1 from
            // the template, b=3 from the sheet.
            assertEquals(Arrays.asList("a=1", "b=3"), sheet.getPropValueList().stream()
                    .map(v -> v.getName() + "=" + v.getValue()).collect(Collectors.toList()));
            assertEquals(map("a", "1", "b", "3"), sheet.getPropMap());

            // the template was read above: a new one, or none, replaces it
            PropSheet other = sheets().createPropSheet(null, "other");
            other.setPropValue("a", "9");
            sheet.setTemplate(other);
            assertSame(other, sheet.getTemplate());
            // a is now 9 from the new template, not the 1 of the old one.
            assertEquals("9", sheet.getPropValue("a"));
            sheet.setTemplate(null);
            assertNull(sheet.getTemplate());
            // With no template, a is gone because the sheet itself only ever held b.
            assertNull(sheet.getPropValue("a"));
            return null;
        });
    }

    /**
     * A secure definition's default becomes an encrypted stored value that reads back as plain
     * text, shows as the mask, and is not replaced by the mask itself.
     */
    @Test
    public void secureValuesAreEncryptedMaskedAndNotOverwrittenByTheMask() throws Exception {
        UUID id = server.inTransaction(() -> {
            PropSheetDef def = defs().createPropSheetDef(null, "secure");
            def.createPropDef(PropDefType.SECURE, "password").setDefaultValue("secret");
            return sheets().createPropSheet(null, def, null).getId();
        });

        server.inTransaction(() -> {
            PropSheet sheet = sheets().getPropSheetForId(id);
            // The stored form carries the {aes} prefix, while getPropValue returns it decrypted.
            assertTrue(sheet.getPropValueObject("password").getRawValue().startsWith("{aes}"));
            assertEquals("secret", sheet.getPropValue("password"));
            assertEquals(PropDef.SECURE_MASK_VALUE, sheet.getSafePropValue("password"));

            // Writing back the mask text, as a form showing the masked value would, leaves the
            // secret as it was.
            sheet.setPropValue("password", "****");
            assertEquals("secret", sheet.getPropValue("password"));
            // a missing secure property given the mask gets the definition's default
            sheet.setPropValue("password", null);
            // Setting null removes the value object rather than storing an empty value.
            assertNull(sheet.getPropValueObject("password"));
            sheet.setPropValue("password", "****");
            assertEquals("secret", sheet.getPropValue("password"));

            // A real new value replaces the secret and is stored encrypted again.
            sheet.setPropValue("password", "changed");
            PropValue value = sheet.getPropValueObject("password");
            assertTrue(value.getRawValue().startsWith("{aes}"));
            assertEquals("changed", value.getValue());
            return null;
        });
    }

    /**
     * A sheet-reference property expands into name/key entries from the referenced sheet, and a
     * hidden property given an empty value shows its definition's default.
     */
    @Test
    public void flattenedMapAndSheetResolveReferencesAndHiddenDefaults() throws Exception {
        server.inTransaction(() -> {
            PropSheet referenced = sheets().createPropSheet(null, "referenced");
            referenced.setPropValue("a", "1");

            PropSheetDef def = defs().createPropSheetDef(null, "flat");
            def.createPropDef(PropDefType.PROP_SHEET_REF, "ref");
            PropDef hidden = def.createPropDef(PropDefType.TEXT, "hidden");
            hidden.setHidden(true);
            hidden.setDefaultValue("fixed");
            def.createPropDef(PropDefType.TEXT, "text");
            String ref = referenced.getId().toString();
            PropSheet sheet = sheets().createPropSheet(null, def,
                    map("ref", ref, "hidden", "", "text", "x"));

            // The flattened map drops the ref entry itself in favour of ref/a=1, and hidden reads
            // fixed rather than the empty string given.
            assertEquals(map("ref/a", "1", "hidden", "fixed", "text", "x"),
                    sheet.getFlatDereferencedPropMap());
            // The flattened sheet, unlike the flattened map, keeps ref alongside the expanded
            // entries.
            assertEquals(map("ref", ref, "ref/a", "1", "hidden", "fixed", "text", "x"),
                    sheet.getFlatDereferencedPropSheet().getPropMap());
            return null;
        });
    }

    /**
     * Creating and removing definitions sends events, and moving them reorders the list. A
     * definition with a template lists its own definitions first, then those of the template it
     * lacks.
     */
    @Test
    public void propDefsAreCreatedMovedAndRemovedWithEventsAndInheritedFromTemplate() throws Exception {
        List<String> created = new ArrayList<String>();
        List<String> deleted = new ArrayList<String>();
        // Collects the names carried by create and delete events in the order they are sent.
        config.setEventSender(event -> {
            if (event instanceof PropDefCreatedEvent) {
                created.add(((PropDefCreatedEvent) event).getPropDef().getName());
            }
            else if (event instanceof PropDefDeletedEvent) {
                deleted.add(((PropDefDeletedEvent) event).getPropDef().getName());
            }
        });

        UUID id = server.inTransaction(() -> {
            PropSheetDef def = defs().createPropSheetDef(null, "defs");
            PropDef a = def.createPropDef(PropDefType.TEXT, "a");
            PropDef b = def.createPropDef(PropDefType.TEXT, "b");
            PropDef c = def.createPropDef(PropDefType.TEXT, "c");
            // Moving c to index 0 gives c, a, b; removing a then leaves c, b.
            def.movePropDef(c, 0);
            def.removePropDef(a);
            // With two definitions left only indexes 0 and 1 exist, so a move to 2 is refused.
            assertThrows(IllegalArgumentException.class, () -> def.movePropDef(b, 2));
            assertEquals(Arrays.asList("a", "b", "c"), created);
            assertEquals(Arrays.asList("a"), deleted);

            PropSheetDef template = defs().createPropSheetDef(null, "template");
            template.createPropDef(PropDefType.TEXT, "b");
            template.createPropDef(PropDefType.TEXT, "x");
            // The template shares b and adds x, so only x should join def's list.
            def.setTemplate(template);
            return def.getId();
        });

        server.inTransaction(() -> {
            PropSheetDef def = defs().getPropSheetDefForId(id);
            // Expected c, b, x: def's own order first, then x from the template, while the shared
            // b stays def's own.
            assertEquals(Arrays.asList("c", "b", "x"), def.getPropDefList().stream()
                    .map(PropDef::getName).collect(Collectors.toList()));
            // b resolves to def's own definition, while x resolves to the template's.
            assertSame(def, def.getPropDef("b").getPropSheetDef());
            assertEquals("template", def.getPropDef("x").getPropSheetDef().getName());
            return null;
        });
    }

    /**
     * Rules on definitions: patterns, type changes, secure and long defaults, and which select
     * types accept allowed values.
     */
    @Test
    public void propDefRules() throws Exception {
        // The 5000 characters exceed the 4000-character column that the later comment refers to.
        String longValue = StringUtils.repeat("v", 5000);
        List<UUID> ids = server.inTransaction(() -> {
            PropSheetDef def = defs().createPropSheetDef(null, "rules");

            PropDef port = def.createPropDef(PropDefType.VALIDATION_TEXT, "port");
            port.setPattern("[0-9]+");
            // 80a fails the [0-9]+ pattern, so that default is refused, while 80 passes.
            assertThrows(TranslatableException.class, () -> port.setDefaultValue("80a"));
            port.setDefaultValue("80");
            PropDef multi = def.createPropDef(PropDefType.MULTI_SELECT, "multi");
            multi.setPattern("[a-z]");
            // For a multi-select the pattern applies to each comma-separated item: a,b passes,
            // while a,1 fails at 1.
            assertTrue(multi.isValidValue("a,b"));
            assertFalse(multi.isValidValue("a,1"));
            // Changing the type of an existing definition is refused.
            assertThrows(UnsupportedOperationException.class, () -> port.setType(PropDefType.TEXT));

            PropDef secure = def.createPropDef(PropDefType.SECURE, "secure");
            secure.setDefaultValue("s");
            // Setting the mask as the default keeps the encrypted s instead of storing the mask.
            secure.setDefaultValue(PropDef.SECURE_MASK_VALUE);
            assertTrue(secure.getRawDefaultValue().startsWith("{aes}"));
            assertEquals("s", secure.getDefaultValue());
            assertEquals(PropDef.SECURE_MASK_VALUE, secure.getSafeDefaultValue());

            PropDef http = def.createPropDef(PropDefType.HTTP_SELECT, "http");
            // HTTP and scripted selects refuse hand-added allowed values, while the plain select
            // below accepts v with label V.
            assertThrows(TranslatableException.class, () -> http.addAllowedValue("v", null));
            PropDef scripted = def.createPropDef(PropDefType.SCRIPTED_SELECT, "scripted");
            assertThrows(TranslatableException.class, () -> scripted.addAllowedValue("v", null));
            def.createPropDef(PropDefType.SELECT, "select").addAllowedValue("v", "V");

            PropDef longDef = def.createPropDef(PropDefType.TEXT, "long");
            longDef.setDefaultValue(longValue);
            // The copy constructor keeps the full long default.
            assertEquals(longValue, new PropDef(new PropSheetDef("copy"), longDef).getDefaultValue());
            PropSheetDef child = defs().createPropSheetDef(null, "child");
            child.setTemplate(def);
            // The child's own long definition is created without a default; the later check
            // expects it to show the template's long default.
            child.createPropDef(PropDefType.TEXT, "long");
            return Arrays.asList(def.getId(), sheets().createPropSheet(null, def, null).getId(), child.getId());
        });

        // the long default is stored apart from the 4000-character column, and a value holds it
        server.inTransaction(() -> {
            // The sheet created without values holds the long default as its value.
            assertEquals(longValue, sheets().getPropSheetForId(ids.get(1)).getPropValue("long"));
            PropSheetDef def = defs().getPropSheetDefForId(ids.get(0));
            assertEquals(longValue, def.getPropDef("long").getDefaultValue());
            assertEquals(longValue, defs().getPropSheetDefForId(ids.get(2)).getDirectPropDef("long").getDefaultValue());
            assertEquals("80", def.getPropDef("port").getDefaultValue());
            assertEquals("s", def.getPropDef("secure").getDefaultValue());
            // The allowed-value strings hold the value v, not its label V.
            assertEquals(Arrays.asList("v"), def.getPropDef("select").getAllowedValueStrings());
            return null;
        });
    }

    /**
     * Lookups by definition and by template return exactly the sheets made from them and skip the
     * unrelated one.
     */
    @Test
    public void sheetsAreFoundForDefinitionAndTemplate() throws Exception {
        List<UUID> ids = server.inTransaction(() -> {
            PropSheetDef def = defs().createPropSheetDef(null, "found");
            PropSheet first = sheets().createPropSheet(null, def, null);
            PropSheet second = sheets().createPropSheet(null, def, null);
            sheets().createPropSheet(null, "unrelated");
            // The versioned template is stored under templates/ plus its id, so it can be found
            // again by that path.
            PropSheet template = sheets().createVersionedPropSheet("templates/{id}", null, "template");
            PropSheet child = sheets().createPropSheet(null, template, null);
            return Arrays.asList(def.getId(), first.getId(), second.getId(), template.getId(), child.getId());
        });

        server.inTransaction(() -> {
            PropSheetDef def = defs().getPropSheetDefForId(ids.get(0));
            assertEquals(new HashSet<UUID>(ids.subList(1, 3)), ids(sheets().getPropSheetsForPropSheetDef(def)));
            // The handle is rebuilt from the same path, with version -1, to load the template
            // again.
            PropSheet template = sheets().getPropSheetForHandle(new Handle("templates/" + ids.get(3), -1));
            assertEquals(Collections.singleton(ids.get(4)), ids(sheets().getPropSheetsForTemplate(template)));
            return null;
        });
    }

    /**
     * Giving a definition a new template updates the sheets found through the sheet lookup.
     * Defaulted values take the new defaults, explicitly set values stay, and new properties are
     * added.
     */
    @Test
    public void newDefinitionTemplateRefreshesDefaultedValues() throws Exception {
        server.inTransaction(() -> {
            PropSheetDef oldTemplate = defs().createPropSheetDef(null, "old");
            oldTemplate.createPropDef(PropDefType.TEXT, "host").setDefaultValue("a");
            PropSheetDef newTemplate = defs().createPropSheetDef(null, "new");
            newTemplate.createPropDef(PropDefType.TEXT, "host").setDefaultValue("b");
            newTemplate.createPropDef(PropDefType.TEXT, "port").setDefaultValue("1");
            PropSheetDef def = defs().createPropSheetDef(null, "refreshed");
            def.setTemplate(oldTemplate);
            PropSheet defaulted = sheets().createPropSheet(null, def, null);
            PropSheet set = sheets().createPropSheet(null, def, map("host", "mine"));
            assertEquals("a", defaulted.getPropValue("host"));

            // The lookup returns both sheets only for def and null for any other definition; the
            // @After hook clears it.
            config.setPropSheetLookup(propSheetDef ->
                    propSheetDef == def ? new HashSet<PropSheet>(Arrays.asList(defaulted, set)) : null);
            def.setTemplate(newTemplate);
            assertSame(newTemplate, def.getTemplate());
            // host moves from a to b because it still held the old default, and port 1 is new.
            assertEquals(map("host", "b", "port", "1"), defaulted.getPropMap());
            // host was set explicitly, so it stays mine; only port is added.
            assertEquals(map("host", "mine", "port", "1"), set.getPropMap());
            return null;
        });
    }

    /**
     * The lookup type decides the helper: a Mockito mock under UnitTest, the real
     * HttpPropInfoHelper under Production. No transaction is needed here.
     */
    @Test
    public void helpersLookupHandsOutMockForUnitTestAndRealHelperForProduction() {
        PropSheetHelpersLookup.setType(PropSheetHelpersLookupType.UnitTest);
        assertTrue(Mockito.mockingDetails(PropSheetHelpersLookup.getHttpPropInfoHelper()).isMock());

        PropSheetHelpersLookup.setType(PropSheetHelpersLookupType.Production);
        HttpPropInfoHelper helper = PropSheetHelpersLookup.getHttpPropInfoHelper();
        assertNotNull(helper);
        // The exact class is compared, so a subclass or proxy would fail this check.
        assertEquals(HttpPropInfoHelper.class, helper.getClass());
    }
}
