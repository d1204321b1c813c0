package com.norsalor.bridgegate.importUtils.dr.edi;

import com.norsalor.bridgegate.importUtils.dr.DocRepAccessor;
public class EDIDocRepAccessor extends DocRepAccessor implements IEDIDocRepAccessor {
}
