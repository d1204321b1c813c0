/*
 * Implements a Hazelcast member that reports itself as local and is backed by a single endpoint
 * address. The constructors chain down to one that passes the address map to AbstractMember
 * together with a fixed version and a random UUID, so every instance gets a distinct id. The typed
 * attribute accessors all read and write the attributes map inherited from AbstractMember. Its
 * logger is the project's Logger adapter for the runtime class.
 */
package com.norsalor.bridgegate.cluster.standalone;

import com.hazelcast.instance.AbstractMember;
import com.hazelcast.instance.EndpointQualifier;
import com.hazelcast.logging.ILogger;
import com.hazelcast.nio.Address;
import com.hazelcast.version.MemberVersion;
import com.norsalor.util.GeneralUtil;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.Map;
import java.util.UUID;

class MockMember extends AbstractMember {

    private final ILogger logger = Logger.getLogger(getClass());

    /**
     * Uses the resolved local host with port -1, and throws if the host name cannot be resolved.
     */
    public MockMember() throws UnknownHostException {
        this(InetAddress.getLocalHost(), -1);
    }

    public MockMember(InetAddress address, int port){
        this(new Address(address, port));
    }

    public MockMember(Address address) {
        this(EndpointQualifier.MEMBER, address);
    }

    public MockMember(EndpointQualifier eq, Address address) {
        // The address is registered under a single endpoint qualifier, MEMBER unless one is given.
        this(Collections.singletonMap(eq, address));
    }

    public MockMember(Map<EndpointQualifier, Address> addresses) {
        super(addresses, MemberVersion.of("3.12.4"), UUID.randomUUID().toString(), Collections.EMPTY_MAP, false);
    }

    protected ILogger getLogger() {
        return logger;
    }

    /**
     * Always true, so LocalCluster.runOnServer accepts every MockMember.
     */
    public boolean localMember() {
        return true;
    }


    /**
     * Each typed getter returns null when safeCast yields no value, for example for a missing key.
     */
    public String getStringAttribute(String key) {
        return GeneralUtil.safeCast(attributes.get(key), String.class).orNull();
    }

    /**
     * Setters store the value boxed under the key and replace any earlier value, whatever its
     * type.
     */
    public void setStringAttribute(String key, String value) {
        attributes.put(key, value);
    }

    public Boolean getBooleanAttribute(String key) {
        return GeneralUtil.safeCast(attributes.get(key), Boolean.class).orNull();
    }

    public void setBooleanAttribute(String key, boolean value) {
        attributes.put(key, value);
    }

    public Byte getByteAttribute(String key) {
        return GeneralUtil.safeCast(attributes.get(key), Byte.class).orNull();
    }

    public void setByteAttribute(String key, byte value) {
        attributes.put(key, value);
    }

    public Short getShortAttribute(String key) {
        return GeneralUtil.safeCast(attributes.get(key), Short.class).orNull();
    }

    public void setShortAttribute(String key, short value) {
        attributes.put(key, value);
    }

    public Integer getIntAttribute(String key) {
        return GeneralUtil.safeCast(attributes.get(key), Integer.class).orNull();
    }

    public void setIntAttribute(String key, int value) {
        attributes.put(key, value);
    }

    public Long getLongAttribute(String key) {
        return GeneralUtil.safeCast(attributes.get(key), Long.class).orNull();
    }

    public void setLongAttribute(String key, long value) {
        attributes.put(key, value);
    }

    public Float getFloatAttribute(String key) {
        return GeneralUtil.safeCast(attributes.get(key), Float.class).orNull();
    }

    public void setFloatAttribute(String key, float value) {
        attributes.put(key, value);
    }

    public Double getDoubleAttribute(String key) {
        return GeneralUtil.safeCast(attributes.get(key), Double.class).orNull();
    }

    public void setDoubleAttribute(String key, double value) {
        attributes.put(key, value);
    }

    public void removeAttribute(String key) {
        attributes.remove(key);
    }
}
