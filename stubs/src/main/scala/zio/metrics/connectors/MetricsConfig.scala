// Stand-in for zio-metrics-connectors' MetricsConfig (not served for Scala 3 here): how often metrics are published.
package zio.metrics.connectors

import zio.Duration

final case class MetricsConfig(interval: Duration)
