/*
 * Defines the contract for keeping read and write interceptors for PropSheet and PropSheetDef
 * objects and running them on demand. Each register method feeds the set that the matching
 * intercept method walks, and clear empties all four.
 */
package com.torrotix.air.property.interceptors;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;

import java.util.Set;

public interface InterceptorRegistry {
    public Set<ReadInterceptor<PropSheet>> getPropSheetReadInterceptors();
    
    public Set<WriteInterceptor<PropSheet>> getPropSheetWriteInterceptors();
    
    public Set<ReadInterceptor<PropSheetDef>> getPropSheetDefReadInterceptors();
    
    public Set<WriteInterceptor<PropSheetDef>> getPropSheetDefWriteInterceptors();
    
    /**
     * Runs every registered PropSheet read interceptor on the given sheet.
     */
    public void interceptRead(PropSheet propSheet);
        
    public void interceptRead(PropSheetDef propSheetDef);
    
    public void interceptWrite(PropSheet propSheet);
    
    public void interceptWrite(PropSheetDef propSheetDef);
    
    public void registerPropSheetReadInterceptor(ReadInterceptor<PropSheet> readInterceptor);
    
    public void registerPropSheetWriteInterceptor(WriteInterceptor<PropSheet> writeInterceptor);
    
    public void registerPropSheetDefReadInterceptor(ReadInterceptor<PropSheetDef> readInterceptor);
    
    public void registerPropSheetDefWriteInterceptor(WriteInterceptor<PropSheetDef> writeInterceptor);
    
    /**
     * Drops every registered interceptor of all four kinds.
     */
    public void clear();
}
