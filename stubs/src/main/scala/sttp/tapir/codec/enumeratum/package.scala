// Stand-in for tapir-enumeratum's package object (not served for Scala 3 here): the same instances by wildcard import.
package sttp.tapir.codec

package object enumeratum extends TapirCodecEnumeratum
