package io.alrelin.serde.deserializers

import org.apache.avro.generic.GenericData

/** Renders Avro data as JSON text with Avro's generic representation. */
class AlrelinGenericData extends GenericData
