package com.norsalor.bridgegate.validator;

public abstract class Validator implements IValidator {
}
