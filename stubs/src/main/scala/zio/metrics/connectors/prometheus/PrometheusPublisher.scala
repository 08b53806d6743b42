// Stand-in for zio-metrics-connectors-prometheus (not served for Scala 3 here): the ZIO metrics rendered as Prometheus text, refreshed periodically.
package zio.metrics.connectors.prometheus

import zio.{Ref, Schedule, UIO, ULayer, Unsafe, URLayer, ZIO, ZLayer}
import zio.metrics.{MetricClient, MetricKey, MetricLabel, MetricPair, MetricState}
import zio.metrics.connectors.MetricsConfig

/** Holds the latest Prometheus text exposition of the ZIO metrics. */
final class PrometheusPublisher private (current: Ref[String]) {
  def get: UIO[String] = current.get

  private[prometheus] def set(text: String): UIO[Unit] = current.set(text)
}

object PrometheusPublisher {
  private[prometheus] def make: UIO[PrometheusPublisher] = Ref.make("").map(new PrometheusPublisher(_))
}

val publisherLayer: ULayer[PrometheusPublisher] = ZLayer(PrometheusPublisher.make)

/** Renders the metrics into the publisher now and then every `interval`, while the layer lives. */
val prometheusLayer: URLayer[MetricsConfig & PrometheusPublisher, Unit] =
  ZLayer.scoped {
    for {
      config    <- ZIO.service[MetricsConfig]
      publisher <- ZIO.service[PrometheusPublisher]
      publish    = ZIO.succeed(Unsafe.unsafe(implicit u => MetricClient.snapshot())).flatMap(s => publisher.set(render(s)))
      _         <- publish
      _         <- publish.repeat(Schedule.spaced(config.interval)).delay(config.interval).forkScoped
    } yield ()
  }

private def name(s: String): String = {
  val cleaned = s.replaceAll("[^a-zA-Z0-9_:]", "_")
  if (cleaned.headOption.exists(_.isDigit)) "_" + cleaned else cleaned
}

private def escape(s: String): String = s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")

private def labels(tags: Iterable[MetricLabel], extra: (String, String)*): String = {
  val all = tags.toList.sortBy(_.key).map(l => name(l.key) -> l.value) ++ extra
  if (all.isEmpty) "" else all.map { case (k, v) => s"""$k="${escape(v)}"""" }.mkString("{", ",", "}")
}

private def number(d: Double): String =
  if (d.isPosInfinity) "+Inf" else if (d.isNegInfinity) "-Inf" else if (d.isNaN) "NaN" else d.toString

private def render(snapshot: Set[MetricPair.Untyped]): String =
  snapshot.toList
    .groupBy(p => name(p.metricKey.name))
    .toList
    .sortBy(_._1)
    .flatMap { case (metric, pairs) =>
      val kind = pairs.head.metricState match {
        case _: MetricState.Counter   => "counter"
        case _: MetricState.Gauge     => "gauge"
        case _: MetricState.Histogram => "histogram"
        case _: MetricState.Summary   => "summary"
        case _: MetricState.Frequency => "counter"
      }
      val help = pairs.head.metricKey.description.map(d => s"# HELP $metric ${d.replace("\\", "\\\\").replace("\n", "\\n")}").toList
      help ++ (s"# TYPE $metric $kind" :: pairs.flatMap { pair =>
        val tags = pair.metricKey.tags
        pair.metricState match {
          case MetricState.Counter(count) => List(s"$metric${labels(tags)} ${number(count)}")
          case MetricState.Gauge(value)   => List(s"$metric${labels(tags)} ${number(value)}")
          case MetricState.Histogram(buckets, count, _, _, sum) =>
            buckets.toList.filter(_._1 < Double.MaxValue).map { case (le, n) => s"${metric}_bucket${labels(tags, "le" -> number(le))} $n" } ++ List(
              s"${metric}_bucket${labels(tags, "le" -> "+Inf")} $count",
              s"${metric}_sum${labels(tags)} ${number(sum)}",
              s"${metric}_count${labels(tags)} $count"
            )
          case MetricState.Summary(_, quantiles, count, _, _, sum) =>
            quantiles.toList.collect { case (q, Some(v)) => s"$metric${labels(tags, "quantile" -> number(q))} ${number(v)}" } ++ List(
              s"${metric}_sum${labels(tags)} ${number(sum)}",
              s"${metric}_count${labels(tags)} $count"
            )
          case MetricState.Frequency(occurrences) =>
            occurrences.toList.sortBy(_._1).map { case (bucket, n) => s"$metric${labels(tags, "bucket" -> bucket)} $n" }
        }
      })
    }
    .mkString("", "\n", "\n")
