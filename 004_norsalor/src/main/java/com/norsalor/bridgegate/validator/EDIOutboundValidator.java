package com.norsalor.bridgegate.validator;

public class EDIOutboundValidator extends BasicOutboundValidator {
}
