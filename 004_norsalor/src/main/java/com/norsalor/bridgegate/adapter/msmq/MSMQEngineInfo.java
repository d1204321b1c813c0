/*
 * Describes one engine connection: credentials, host, queue name, direction and a set of yes/no
 * flags kept in an EnumSet. Instances are made only through Builder, whose build insists on a
 * direction. The same object supplies domain, user and password to j-interop through IJIAuthInfo.
 * equals and hashCode cover every field including the password, which lets MSMQEngineFactory use
 * it as a key for its pool cache.
 */
package com.norsalor.bridgegate.adapter.msmq;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.norsalor.bridgegate.data.None;
import com.norsalor.bridgegate.data.Option;
import com.norsalor.bridgegate.util.TextUtil;

import java.util.EnumSet;

import org.jinterop.dcom.common.IJIAuthInfo;

/**
 * Used to identify the unique components that specify the engine connection
 *
 */
public class MSMQEngineInfo implements IJIAuthInfo {
    private final String domain;
    private final String user;
    private final String password;
    private final String host;
    private final String queueName;
    private final Direction direction;
    /**
     * A flag counts as true when it is present in the set.
     */
    private final EnumSet<Properties> props;

    /**
     * The enum is private, so flags can only be set through the Builder's named methods.
     */
    private enum Properties {
        PUBLIC, TXN, DEAD_LETTER, SSO, LEAVE_RUNNING, NTLMV2 ;
    }
    public enum Direction {
        READ, SEND;
    }

    private MSMQEngineInfo(final String domain,
                           final String user,
                           final String password,
                           final String host,
                           final String queueName,
                           final Direction direction,
                           final EnumSet<Properties> props) {
        this.queueName = queueName;
        // An empty host is stored as null, so host("") and no host give equal infos and getHost
        // returns null for both.
        this.host = TextUtil.isNullOrEmpty(host) ? null : host;
        this.domain = domain;
        this.user = user;
        this.password = password;
        this.props = props;
        this.direction = direction;
    }

    @Override
    public String getDomain() {
        return domain;
    }

    public String getUser() {
        return user;
    }

    /**
     * Serves as the IJIAuthInfo user name and returns the same value as getUser.
     */
    @Override
    public String getUserName() {
        return getUser();
    }

    @Override
    public String getPassword() {
        return password;
    }

    public String getHost() {
        return host;
    }

    public boolean isPublic() {
        return props.contains(Properties.PUBLIC);
    }

    public String getQueueName() {
        return queueName;
    }

    public boolean isTxn() {
        return props.contains(Properties.TXN);
    }

    public boolean isDeadletter() {
        return props.contains(Properties.DEAD_LETTER);
    }

    public boolean isUseSSO() {
        return props.contains(Properties.SSO);
    }

    public boolean isLeaveRunning() {
        return props.contains(Properties.LEAVE_RUNNING);
    }

    /**
     * Hashes the same fields that equals compares, password and flags included, so infos that
     * differ only in password land in different pools.
     */
    @Override
    public int hashCode() {
        return Objects.hashCode(getQueueName(),
                getHost(),
                getDomain(),
                getUser(),
                getPassword(),
                getDirection(),
                props);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Requires the exact same class, so a subclass instance is never equal to an
        // MSMQEngineInfo.
        if (getClass() != obj.getClass())
            return false;
        final MSMQEngineInfo other = (MSMQEngineInfo) obj;
        return Objects.equal(getQueueName(), other.getQueueName()) &&
                Objects.equal(getHost(), other.getHost()) &&
                Objects.equal(getDomain(), other.getDomain()) &&
                Objects.equal(getUser(), other.getUser()) &&
                Objects.equal(getPassword(), other.getPassword()) &&
                Objects.equal(getDirection(), other.getDirection()) &&
                Objects.equal(props, other.props);
    }

    public boolean isNTLMv2() {
        return props.contains(Properties.NTLMV2);
    }

    public Direction getDirection() {
        return direction;
    }

    /**
     * The password is left out, while each flag is shown as a boolean.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).
                add("Queue", getQueueName()).
                add("Host", getHost()).
                add("Domain", getDomain()).
                add("User", getUser()).
                add("public", isPublic()).
                add("dead-letter", isDeadletter()).
                add("transactional", isTxn()).
                add("leave-running", isLeaveRunning()).
                add("sso", isUseSSO()).
                add("ntlmv2", isNTLMv2()).
                add("direction", getDirection()).
                toString();
    }

    public static Builder builder(final String queueName) {
        return new Builder(queueName);
    }

    /**
     * Starts with no flags set, so every flag is false, and with no direction. host, domain, user
     * and password stay null unless set.
     */
    public static class Builder {
        private final String queueName;
        private String domain;
        private String user;
        private String password;
        private String host;
        private EnumSet<Properties> props;
        private Option<Direction> direction = None.of();
        private Builder(final String queueName) {
            this.queueName = queueName;
            props = EnumSet.noneOf(Properties.class);
        }
        public Builder domain(final String _domain) {
            domain = _domain;
            return this;
        }
        public Builder host(final String _host) {
            host = _host;
            return this;
        }
        public Builder user(final String _user) {
            user = _user;
            return this;
        }
        public Builder password(final String _password) {
            password = _password;
            return this;
        }

        /**
         * true adds the flag and false removes it, so the last call wins. For example,
         * transactional(true).transactional(false) leaves TXN unset.
         */
        private Builder setProperty(final Properties property, final boolean value) {
            if(value) {
                props.add(property);
            } else {
                props.remove(property);
            }
            return this;
        }

        public Builder SSO(final boolean value) {
            return setProperty(Properties.SSO, value);
        }
        public Builder publicQueue(final boolean value) {
            return setProperty(Properties.PUBLIC, value);
        }
        public Builder deadLetter(final boolean value) {
            return setProperty(Properties.DEAD_LETTER, value);
        }
        public Builder transactional(final boolean value) {
            return setProperty(Properties.TXN, value);
        }
        public Builder leaveRunning(final boolean value) {
            return setProperty(Properties.LEAVE_RUNNING, value);
        }
        public Builder useNTLMv2(final boolean value) {
            return setProperty(Properties.NTLMV2, value);
        }
        public Builder direction(final Direction direction) {
            this.direction = Option.of(direction);
            return this;
        }
        /**
         * Throws IllegalArgumentException when direction was never called. The Builder's own flag
         * set is passed to the new info.
         */
        public MSMQEngineInfo build() {
            if(direction.isSome()) {
                return new MSMQEngineInfo(domain, user, password, host, queueName, direction.get(), props);
            } else {
                throw new IllegalArgumentException("No direction has been specified for the direction");
            }
        }
    }
}
