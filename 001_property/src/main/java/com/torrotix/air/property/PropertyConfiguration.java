/*
 * Collects the property module's setup in one place. Its static methods register the module's
 * Hibernate entity classes, add the versioned-data helpers to a VCHelperRegistry, and install the
 * default factory in each of the three factory registries. A single shared instance, reached
 * through getInstance, holds the Repository, SessionLookup, EventSender and PropSheetLookup that
 * other code reads. These four fields stay null until their setters are called, so wiring code
 * must set them before any reader runs. The static methods touch no instance state and can be
 * called in any order.
 */
package com.torrotix.air.property;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_def.PropDefAllowedValue;
import com.torrotix.air.property.prop_def.http.HttpPropInfo;
import com.torrotix.air.property.prop_def.scripted.ScriptedPropInfo;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryImpl;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet.PropSheetHandle;
import com.torrotix.air.property.prop_sheet.PropSheetLookup;
import com.torrotix.air.property.prop_sheet.PropSheetVCHelper;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryImpl;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefVCHelper;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryImpl;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupVCHelper;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.services.event.EventSender;
import com.torrotix.air.vc.Repository;
import com.torrotix.air.vc.VCHelperRegistry;
import com.torrotix.persistence.hibernate.SessionLookup;

import org.hibernate.cfg.Configuration;

public class PropertyConfiguration {
    /**
     * Created when the class loads, so getInstance never returns null, but its fields start out
     * null.
     */
    private static PropertyConfiguration instance = new PropertyConfiguration(); 
     
    public static PropertyConfiguration getInstance() {
        return instance;
    }
    
    /**
     * Adds each entity class to the given Hibernate Configuration, which must happen before that
     * configuration builds its session factory. Otherwise these types are unmapped. Calling it
     * twice adds the same classes again to the same configuration.
     */
    public static void configurePersistentClasses(Configuration hibernateConfig) {
        hibernateConfig.addAnnotatedClass(PropDef.class);
        hibernateConfig.addAnnotatedClass(PropDefAllowedValue.class);
        hibernateConfig.addAnnotatedClass(PropSheet.class);
        hibernateConfig.addAnnotatedClass(PropSheetDef.class);
        hibernateConfig.addAnnotatedClass(PropSheetGroup.class);
        hibernateConfig.addAnnotatedClass(PropSheetHandle.class);
        hibernateConfig.addAnnotatedClass(PropValue.class);
        
        // The HTTP and scripted prop-info entities are registered alongside the core sheet types,
        // so they are mapped in the same configuration.
        hibernateConfig.addAnnotatedClass(HttpPropInfo.class);
        hibernateConfig.addAnnotatedClass(ScriptedPropInfo.class);
    }
    
    /**
     * Registers one fresh helper each for sheets, sheet definitions and sheet groups. The
     * registry's handling of duplicates on a repeat call is up to that registry.
     */
    public static void configureVCHelperRegistry(VCHelperRegistry registry) {
        registry.registerHelper(new PropSheetVCHelper());
        registry.registerHelper(new PropSheetDefVCHelper());
        registry.registerHelper(new PropSheetGroupVCHelper());
    }
    
    /**
     * Each call creates new factory objects and hands them to the registry singletons, replacing
     * whatever those registries held before.
     */
    public static void configureStandardFactories() {
        PropSheetFactoryRegistry.getInstance().setFactory(
                new PropSheetFactoryImpl());
        PropSheetDefFactoryRegistry.getInstance().setFactory(
                new PropSheetDefFactoryImpl());
        PropSheetGroupFactoryRegistry.getInstance().setFactory(
                new PropSheetGroupFactoryImpl());
    }
    
    /**
     * These collaborators are shared by every caller of getInstance. A getter called before its
     * setter returns null.
     */
    private EventSender eventSender;
    private Repository repository;
    private SessionLookup sessionLookup;
    private PropSheetLookup propSheetLookup;

    /**
     * Private, so the static instance above is the only one.
     */
    private PropertyConfiguration() {
    }

    public Repository getRepository() {
        return repository;
    }
    
    /**
     * The {@link Repository} to be used to read and write versioned data.
     * @param repository The Repository to set.
     */
    public void setRepository(Repository repository) {
        this.repository = repository;
    }
    
    public SessionLookup getSessionLookup() {
        return sessionLookup;
    }
    
    /**
     * The {@link SessionLookup} to be used to read-from/write-to the database.
     * @param sessionLookup The SessionLookup to set.
     */
    public void setSessionLookup(SessionLookup sessionLookup) {
        this.sessionLookup = sessionLookup;
    }
    
    public EventSender getEventSender() {
        return eventSender;
    }
    
    /**
     * The {@link EventSender} to be used to post events.
     * @param eventSender The EventSender to set.
     */
    public void setEventSender(EventSender eventSender) {
        this.eventSender = eventSender;
    }

    public PropSheetLookup getPropSheetLookup() {
        return propSheetLookup;
    }

    /**
     * Stores the value as given, with no null check, like the other setters.
     */
    public void setPropSheetLookup(PropSheetLookup propSheetLookup) {
        this.propSheetLookup = propSheetLookup;
    }
}
