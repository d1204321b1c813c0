/*
 * An empty class that implements IBkgrdProcService and declares no members.
 */
package com.norsalor.bridgegate.web4.bkgrdproc.svc;

public class BkgrdProcServiceImpl implements IBkgrdProcService
{
}
