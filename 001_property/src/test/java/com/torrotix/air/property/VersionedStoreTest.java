/*
 * One PropSheetServer over a named in-memory H2 database and a temporary folder serves both tests.
 * Each test splits its steps over separate server.inTransaction calls, so what one call writes is
 * committed, or rolled back on an exception, before the next call reads it. The first test takes a
 * versioned sheet and definition inside a group from creation through a second version to
 * deletion, then reads an older version afterwards. The second test registers interceptors in the
 * global registry and checks when they fire. The registry is emptied after each test.
 */
package com.torrotix.air.property;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.interceptors.InterceptorRegistry;
import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.prop_def.PropDef.PropDefType;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactory;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.web.PropSheetServer;
import com.torrotix.air.vc.Handle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Versioned sheets, definitions and groups in the store, and the interceptors on reads and
 * writes, through the wiring of PropSheetServer.
 */
public class VersionedStoreTest {
    /**
     * As a class rule the folder exists before startServer runs, so store.getRoot() is usable
     * there; JUnit deletes it after the last test.
     */
    @ClassRule
    public static TemporaryFolder store = new TemporaryFolder();

    private static PropSheetServer server;

    @BeforeClass
    public static void startServer() {
        // DB_CLOSE_DELAY=-1 keeps the named in-memory database alive for the whole JVM rather than
        // only while a connection is open. The name differs from the one in PropSheetResourceTest,
        // so the two classes never share rows.
        server = new PropSheetServer("jdbc:h2:mem:versionedStore;DB_CLOSE_DELAY=-1", store.getRoot());
    }

    @After
    public void clearInterceptors() {
        // The registry is reached statically, so an interceptor left here would also run in the
        // next test.
        InterceptorRegistryLookup.getInterceptorRegistry().clear();
    }

    private static PropSheetFactory sheets() {
        return PropSheetFactoryRegistry.getFactory();
    }

    private static PropSheetDefFactory defs() {
        return PropSheetDefFactoryRegistry.getFactory();
    }

    /**
     * Version -1 selects the latest version, as the lookups below show: with -1 the sheet has two
     * versions and the value "v", while version 1 has no "k". The result is null once the group is
     * marked deleted.
     */
    private static PropSheetGroup group(int version) {
        return PropSheetGroupFactoryRegistry.getFactory().getPropSheetGroupForHandle(new Handle("groups/g", version));
    }

    @Test
    public void versionedObjectsAreWrittenReadChangedAndDeleted() throws Exception {
        // The group is saved at "groups/g" before anything is created in it. The returned paths
        // start with the group's path and not with the "ignored" argument.
        List<String> paths = server.inTransaction(() -> {
            PropSheetGroup group = new PropSheetGroup();
            group.getPersistenceData().setPath("groups/g");
            PropertyConfiguration.getInstance().getRepository().saveOrUpdate(group);
            PropSheet sheet = sheets().createVersionedPropSheet("ignored", group, "sheet");
            PropSheetDef def = defs().createVersionedPropSheetDef("ignored", group, "def");
            def.createPropDef(PropDefType.TEXT, "first");
            return Arrays.asList(sheet.getPersistenceData().getPath(), def.getPersistenceData().getPath());
        });
        assertTrue(paths.get(0).startsWith("groups/g/propSheets/"));
        assertTrue(paths.get(1).startsWith("groups/g/propSheetDefs/"));

        // a rolled-back creation leaves no version
        assertThrows(IllegalStateException.class, () -> server.inTransaction(() -> {
            // The path has no group. The next transaction looks it up to show that the rollback
            // removed it.
            sheets().createVersionedPropSheet("gone/x", null, "failing");
            throw new IllegalStateException("fails");
        }));

        server.inTransaction(() -> {
            // A missing handle gives null, not an exception.
            assertNull(sheets().getPropSheetForHandle(new Handle("gone/x", -1)));
            // what one transaction created and filled in is one version, under one commit number
            PropSheet sheet = sheets().getPropSheetsForPaths(paths.subList(0, 1), false).get(0);
            assertEquals("sheet", sheet.getName());
            assertEquals(1, sheet.getPersistenceData().getVersionCount());
            PropSheetDef def = defs().getPropSheetDefsForPaths(paths.subList(1, 2), false).get(0);
            assertEquals("def", def.getName());
            assertEquals(1, def.getPersistenceData().getVersionCount());
            assertNotNull(def.getPropDef("first"));
            PropSheetGroup group = group(-1);
            assertEquals(1, group.getPersistenceData().getVersionCount());
            // Group and definition were written in the same transaction, so they carry the same
            // commit number.
            assertEquals(group.getPersistenceData().getCommit(), def.getPersistenceData().getCommit());
            assertEquals(group.getId(), sheet.getPropSheetGroup().getId());
            assertEquals(group.getId(), def.getPropSheetGroup().getId());

            // These changes are made in a later transaction than the creation, so they become
            // version 2 of each object.
            sheet.setPropValue("k", "v");
            def.createPropDef(PropDefType.TEXT, "p");
            return null;
        });

        server.inTransaction(() -> {
            PropSheet sheet = sheets().getPropSheetForHandle(new Handle(paths.get(0), -1));
            assertEquals(2, sheet.getPersistenceData().getVersionCount());
            assertEquals("v", sheet.getPropValue("k"));
            // Version 1 is still readable and keeps its state from before "k" was set.
            assertNull(sheets().getPropSheetForHandle(new Handle(paths.get(0), 1)).getPropValue("k"));
            PropSheetDef def = defs().getPropSheetDefForHandle(new Handle(paths.get(1), -1));
            assertEquals(2, def.getPersistenceData().getVersionCount());
            assertNotNull(def.getPropDef("p"));

            sheets().deletePropSheet(sheet);
            defs().deletePropSheetDef(def);
            // Setting the deleted flag hides the group at once: the lookup right after, in the
            // same transaction, already returns null.
            group(-1).getPersistenceData().setDeleted(true);
            assertNull(group(-1));
            return null;
        });

        server.inTransaction(() -> {
            assertNull(sheets().getPropSheetForHandle(new Handle(paths.get(0), -1)));
            assertTrue(sheets().getPropSheetsForPaths(paths.subList(0, 1), false).isEmpty());
            assertNull(defs().getPropSheetDefForHandle(new Handle(paths.get(1), -1)));
            assertTrue(defs().getPropSheetDefsForPaths(paths.subList(1, 2), false).isEmpty());
            assertNull(group(-1));
            // the history stays
            assertEquals("v", sheets().getPropSheetForHandle(new Handle(paths.get(0), 2)).getPropValue("k"));
            return null;
        });
    }

    @Test
    public void readInterceptorRunsOnHandleLookupAndWriteInterceptorOnceBeforeFirstChange() throws Exception {
        // "reads" collects every sheet handed to the read interceptor. "writes" records each
        // definition's name as it was when the write interceptor ran.
        InterceptorRegistry registry = InterceptorRegistryLookup.getInterceptorRegistry();
        List<PropSheet> reads = new ArrayList<PropSheet>();
        List<String> writes = new ArrayList<String>();
        registry.registerPropSheetReadInterceptor(reads::add);
        registry.registerPropSheetDefWriteInterceptor(def -> writes.add(def.getName()));

        // The definition is made unversioned. Neither its creation nor adding "p" in the creating
        // transaction calls the write interceptor, as the empty list checked after this
        // transaction shows.
        List<Object> created = server.inTransaction(() -> {
            PropSheet sheet = sheets().createVersionedPropSheet("sheets/{id}", null, "sheet");
            PropSheetDef def = defs().createPropSheetDef(null, "before");
            def.createPropDef(PropDefType.TEXT, "p");
            // The Handle keeps the sheet's path and version for the lookup in the next
            // transaction; the definition is found again by its id.
            return Arrays.<Object>asList(new Handle(sheet), def.getId());
        });
        assertEquals(Collections.emptyList(), writes);

        server.inTransaction(() -> {
            PropSheet sheet = sheets().getPropSheetForHandle((Handle) created.get(0));
            // A successful handle lookup calls the read interceptor once, with the sheet it
            // returns. The missing handle below leaves the count at 1.
            assertEquals(Collections.singletonList(sheet), reads);
            assertNull(sheets().getPropSheetForHandle(new Handle("sheets/missing", -1)));
            assertEquals(1, reads.size());

            PropSheetDef def = defs().getPropSheetDefForId((UUID) created.get(1));
            // Three changes are made, yet "writes" holds just one entry, and it is "before": the
            // interceptor ran once, ahead of the rename.
            def.setName("after");
            def.setDescription("changed");
            def.getPropDef("p").setDefaultValue("d");
            assertEquals(Collections.singletonList("before"), writes);
            return null;
        });

        // a refused write is refused before anything changes
        registry.registerPropSheetDefWriteInterceptor(def -> {
            // This interceptor is added next to the one above, and both stay registered until
            // clearInterceptors runs.
            throw new TranslatableException("refused");
        });
        server.inTransaction(() -> {
            PropSheetDef def = defs().getPropSheetDefForId((UUID) created.get(1));
            assertThrows(TranslatableException.class, () -> def.setTemplate(null));
            assertThrows(TranslatableException.class, () -> def.getPropDef("p").setDefaultValue("e"));
            // The default is still "d" from the previous transaction, so the refused
            // setDefaultValue("e") changed nothing.
            assertEquals("d", def.getPropDef("p").getDefaultValue());
            return null;
        });
    }
}
