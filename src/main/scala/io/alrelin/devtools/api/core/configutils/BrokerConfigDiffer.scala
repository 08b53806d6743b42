package io.alrelin.devtools.api.core.configutils

import io.alrelin.devtools.api.common.types.cluster.BrokerConfigKey
import io.alrelin.devtools.api.common.types.cluster.NodeId
import io.alrelin.devtools.api.core.model.BrokerConfigEntry
import io.alrelin.devtools.api.core.model.BrokerConfigs

object BrokerConfigDiffer {

  /** Possible entries are, with the * meaning variable, eg: ssl.truststore.location could be listener.name.testing.ssl
    * .truststore.location
    *   - *.ssl.keystore.location
    *   - *.ssl.truststore.location
    *   - listeners
    *   - broker.id
    *   - advertised.listeners
    *   - broker.rack
    *   - log.dir
    *   - log.dirs
    *   - zookeeper.connect
    *   - node.id
    *   - broker.session.uuid
    *   - port
    *   - host.name
    *   - advertised.port
    *   - advertised.host.name
    */

  /** Here we will filter key that are by definition always going to be different */
  @inline
  private[configutils] def alwaysDifferent(configKey: BrokerConfigKey): Boolean =
    // Matching by suffix also catches listener-scoped keys such as
    // listener.name.testing.ssl.truststore.location.
    alwaysDifferentKeys.contains(configKey) ||
      sslConfigTerminators.exists(t => configKey.endsWith(t))

  private val sslConfigTerminators: Set[String] = Set(
    "ssl.keystore.location",
    "ssl.truststore.location"
  )

  private val alwaysDifferentKeys: Set[String] = Set(
    "listeners",
    "broker.id",
    "advertised.listeners",
    "broker.rack",
    "log.dir",
    "log.dirs",
    "zookeeper.connect",
    "node.id",
    "broker.session.uuid",
    "port",
    "host.name",
    "advertised.port",
    "advertised.host.name"
  )

  /**
   * True when every kept key that has a value appears exactly once per broker with equal values;
   * entries whose value is None are ignored, and an empty map gives true.
   */
  def similarConfig(configs: Map[NodeId, BrokerConfigs]): Boolean = {
    val allBrokersConfigs = configs.values.flatten.toList

    val groupedAndFilteredConfigs: Map[BrokerConfigKey, List[String]] = allBrokersConfigs
      .collect {
        // filter configs that are most likely always going to be different
        case BrokerConfigEntry(key, Some(value), _, _, _, _) if !alwaysDifferent(key) => key -> value
      }
      .groupMap(_._1)(_._2)

    val brokerSize = configs.size
    groupedAndFilteredConfigs.forall { case (_, values) =>
      // The count check fails a key set on only some brokers, e.g. 2 values for 3 brokers, even
      // when those values agree.
      values.size == brokerSize && allTheSame(values)
    }
  }
  @inline
  private def allTheSame[A](list: List[A]): Boolean = list match {
    case Nil          => true
    case first :: Nil => true
    case first :: rest => rest.forall(_ == first)
  }

}
