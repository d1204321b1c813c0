/*
 * An interface with no methods; BkgrdProcServiceImpl implements it.
 */
package com.norsalor.bridgegate.web4.bkgrdproc.svc;

public interface IBkgrdProcService
{
}
