/*
 * Keeps read and write interceptors for PropSheet and PropSheetDef in four separate hash sets.
 * Each register method adds to one set, and the matching intercept method loops over that set,
 * passing the object to each interceptor. The getters hand out the live sets, so adding or
 * removing through them changes what later intercept calls run.
 */
package com.torrotix.air.property.interceptors;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.HashSet;
import java.util.Set;

public class InterceptorRegistryImpl implements InterceptorRegistry {
    /**
     * HashSet drops an interceptor that is equal to one already registered. Iteration order is
     * unspecified, so interceptors must not rely on running before or after one another.
     */
    private Set<ReadInterceptor<PropSheet>> propSheetReadInterceptors = new HashSet<ReadInterceptor<PropSheet>>();
     
    private Set<WriteInterceptor<PropSheet>> propSheetWriteInterceptors = new HashSet<WriteInterceptor<PropSheet>>();
    
    private Set<ReadInterceptor<PropSheetDef>> propSheetDefReadInterceptors = new HashSet<ReadInterceptor<PropSheetDef>>();
    
    private Set<WriteInterceptor<PropSheetDef>> propSheetDefWriteInterceptors = new HashSet<WriteInterceptor<PropSheetDef>>();
    
    /**
     * Package-private, so code outside this package reaches the shared instance through
     * InterceptorRegistryLookup.
     */
    InterceptorRegistryImpl() {
    }
    
    /**
     * Returns the set itself, not a copy.
     */
    public Set<ReadInterceptor<PropSheet>> getPropSheetReadInterceptors() {
        return propSheetReadInterceptors;
    }
    
    public Set<WriteInterceptor<PropSheet>> getPropSheetWriteInterceptors() {
        return propSheetWriteInterceptors;
    }
    
    public Set<ReadInterceptor<PropSheetDef>> getPropSheetDefReadInterceptors() {
        return propSheetDefReadInterceptors;
    }
    
    public Set<WriteInterceptor<PropSheetDef>> getPropSheetDefWriteInterceptors() {
        return propSheetDefWriteInterceptors;
    }

    /**
     * With no interceptors registered this does nothing. If one interceptor throws, the rest in
     * the loop are skipped and the exception reaches the caller.
     */
    public void interceptRead(PropSheet propSheet) {
        for (ReadInterceptor<PropSheet> interceptor : getPropSheetReadInterceptors()) {
            interceptor.interceptRead(propSheet);
        }
    }
    
    public void interceptRead(PropSheetDef propSheetDef) {
        for (ReadInterceptor<PropSheetDef> interceptor : getPropSheetDefReadInterceptors()) {
            interceptor.interceptRead(propSheetDef);
        }
    }
    
    /**
     * Same loop as the read path, over the PropSheet write set. Registering or removing an
     * interceptor from inside an interceptor during this loop would modify the set mid-iteration.
     */
    public void interceptWrite(PropSheet propSheet) {
        for (WriteInterceptor<PropSheet> interceptor : getPropSheetWriteInterceptors()) {
            interceptor.interceptWrite(propSheet);
        }
    }
    
    public void interceptWrite(PropSheetDef propSheetDef) {
        for (WriteInterceptor<PropSheetDef> interceptor : getPropSheetDefWriteInterceptors()) {
            interceptor.interceptWrite(propSheetDef);
        }
    }
    
    public void registerPropSheetReadInterceptor(ReadInterceptor<PropSheet> readInterceptor) {
        propSheetReadInterceptors.add(readInterceptor);
    }
    
    public void registerPropSheetWriteInterceptor(WriteInterceptor<PropSheet> writeInterceptor) {
        propSheetWriteInterceptors.add(writeInterceptor);
    }
    
    public void registerPropSheetDefReadInterceptor(ReadInterceptor<PropSheetDef> readInterceptor) {
        propSheetDefReadInterceptors.add(readInterceptor);
    }
    
    public void registerPropSheetDefWriteInterceptor(WriteInterceptor<PropSheetDef> writeInterceptor) {
        propSheetDefWriteInterceptors.add(writeInterceptor);
    }
    
    /**
     * Empties all four sets at once. Later intercept calls do nothing until interceptors are
     * registered again.
     */
    public void clear() {
        propSheetReadInterceptors.clear();
        propSheetWriteInterceptors.clear();
        propSheetDefReadInterceptors.clear();
        propSheetDefWriteInterceptors.clear();
    }
}
