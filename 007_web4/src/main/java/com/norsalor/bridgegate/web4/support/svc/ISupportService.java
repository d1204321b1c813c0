/*
 * Support operations: load the service pack history into a model and stage a named pack for
 * revert, with localized errors.
 */
package com.norsalor.bridgegate.web4.support.svc;

import com.norsalor.bridgegate.web4.exception.CommandExecutionException;

import java.util.Locale;
import java.util.Map;

public interface ISupportService {
    Map GetServicePackHistory(Map model, Locale locale) throws CommandExecutionException;
    void PrepareRevertServicePack(String servicePackName, Locale locale) throws CommandExecutionException;
}
