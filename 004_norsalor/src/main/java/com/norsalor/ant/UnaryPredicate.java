/*
 * A package-private test that answers true or false for any object.
 */
package com.norsalor.ant;

interface UnaryPredicate
{
    public boolean execute(Object obj);
}
