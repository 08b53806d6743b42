package io.alrelin.metrics

/** The name a metric is registered under; plain text, so a literal can be passed where one is expected. */
type MetricName = String

object MetricName {
  def apply(name: String): MetricName = name
}
