/*
 * Binds the properties under the "core" prefix into two nested settings objects, persistence and
 * connection. Spring creates the object through the no-argument constructor and fills it through
 * the setters. Equality, hash and string form are all built only from these two fields.
 */
package com.dortavel.ipcbutlerframe.common.mqttservice.config;

import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.PcConnectionConfiguration;
import com.dortavel.ipcbutlercommon.common.entity.mqttmsg.PcPersistenceConfiguration;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.context.annotation.Configuration;

/**
 *
 * 配置核心
 *
 */
@Configuration
@ConfigurationProperties(prefix = "core")
public class PcCoreConfiguration {

  /**
   * mqtt客户端持久化配置
   */
  private PcPersistenceConfiguration persistence;

  /**
   * mqtt客户端连接配置
   */
  private PcConnectionConfiguration connection;


  public PcCoreConfiguration() {
    super();
  }

  public PcPersistenceConfiguration getPersistence() {
    return persistence;
  }

  public PcConnectionConfiguration getConnection() {
    return connection;
  }

  public void setPersistence(final PcPersistenceConfiguration persistence) {
    this.persistence = persistence;
  }

  public void setConnection(final PcConnectionConfiguration connection) {
    this.connection = connection;
  }

  public boolean equals(final Object o) {
    if (o == this) return true;
    if (!(o instanceof PcCoreConfiguration)) return false;
    final PcCoreConfiguration other = (PcCoreConfiguration) o;
    // Asking the other object's canEqual keeps equals symmetric: a subclass that narrows canEqual
    // is refused from both sides.
    if (!other.canEqual(this)) return false;
    final Object this$persistence = this.getPersistence();
    final Object other$persistence = other.getPersistence();
    // Two null fields count as equal; otherwise the field's own equals decides.
    if (this$persistence == null ? other$persistence != null : !this$persistence.equals(other$persistence))
      return false;
    final Object this$connection = this.getConnection();
    final Object other$connection = other.getConnection();
    if (this$connection == null ? other$connection != null : !this$connection.equals(other$connection))
      return false;
    return true;
  }

  protected boolean canEqual(final Object other) {
    return other instanceof PcCoreConfiguration;
  }

  public int hashCode() {
    final int PRIME = 59;
    int result = 1;
    final Object $persistence = this.getPersistence();
    // A null field contributes the constant 43, so with both fields null the hash is
    // (1*59+43)*59+43 = 6061.
    result = result * PRIME + ($persistence == null ? 43 : $persistence.hashCode());
    final Object $connection = this.getConnection();
    result = result * PRIME + ($connection == null ? 43 : $connection.hashCode());
    return result;
  }

  public String toString() {
    return "PcCoreConfiguration(persistence=" + this.getPersistence() + ", connection=" + this.getConnection() + ")";
  }
}
