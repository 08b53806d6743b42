/*
 * Immutable case classes bundling per-type generation settings, mostly min/max bounds with
 * defaults, for building values of string, bytes, array, numeric, date and time types.
 */
package io.alrelin.generation.avro

import io.alrelin.generation.types.GenType.GenString.Charset

final case class StringProps(charset: Charset = Charset.ASCII, min: Int = 8, max: Int = 16)

final case class ByteProps(min: Int = 0, max: Int = 39)

final case class ArrayProps(min: Int = 0, max: Int = 6)

final case class BooleanProps(odds: Option[Double] = None)

final case class DoubleProps(min: Double = Double.MinValue, max: Double = Double.MaxValue)

final case class FloatProps(min: Float = Float.MinValue, max: Float = Float.MaxValue)

final case class IntProps(min: Int = Int.MinValue, max: Int = Int.MaxValue)

/**
 * The default max 86400000 - 1 = 86,399,999 is the last millisecond of a day.
 */
final case class TimeMillisProps(min: Int = 0, max: Int = 86400000 - 1)

/**
 * Defaults span 1970-01-01 (EPOCH) to 2100-01-01.
 */
final case class DateProps(min: java.time.LocalDate = java.time.LocalDate.EPOCH, max: java.time.LocalDate = java.time.LocalDate.ofYearDay(2100, 1))

final case class LongProps(min: Long = Long.MinValue, max: Long = Long.MaxValue)

/**
 * The 86400000L literal keeps the multiplication in Long; in Int, 86,399,999,999 microseconds
 * would overflow.
 */
final case class TimeMicrosProps(min: Long = 0L, max: Long = 86400000L * 1000 - 1)
