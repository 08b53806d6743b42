package io.alrelin.devtools.api.core.sttp

import sttp.capabilities.WebSockets
import sttp.capabilities.fs2.Fs2Streams
import sttp.capabilities.zio.ZioStreams
import sttp.client3.SttpBackend
import zio.Task

/** An sttp backend as a layer service; the type parameter tells the streams it supports. */
final case class ConsoleSttpBackend[P](backend: SttpBackend[Task, P])

type Fs2ConsoleSttpBackend = ConsoleSttpBackend[Fs2Streams[Task]]
type ZioConsoleSttpBackend = ConsoleSttpBackend[ZioStreams & WebSockets]

val ZioConsoleSttpBackend: ConsoleSttpBackend.type = ConsoleSttpBackend
