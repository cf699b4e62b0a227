/*
 * Defines opaque String-backed ids whose companions build, unwrap and JSON-encode them as plain
 * strings. Each companion is declared inside types, where the alias is still String, so the String
 * =:= T evidence the shared classes need can be found there.
 */
package pipes.core

import io.circe.{Decoder, Encoder}

import java.util.UUID

object types:
  /** Companion of an opaque String type: builds it, reads it back and gives its JSON codec. */
  class StringType[T](using toType: String =:= T):
    def apply(value: String): T = toType(value)
    def value(x: T): String = toType.flip(x)
    given Encoder[T] = Encoder.encodeString.contramap(value)
    given Decoder[T] = Decoder.decodeString.map(apply)

  class GeneratedStringType[T](using String =:= T) extends StringType[T]:
    /**
     * Each call gives a fresh random UUID as the id's text.
     */
    def generate(): T = apply(UUID.randomUUID().toString)

  opaque type FlowId = String
  object FlowId extends GeneratedStringType[FlowId]

  opaque type StepId = String
  object StepId extends StringType[StepId]

  opaque type TopicName = String
  object TopicName extends StringType[TopicName]

  opaque type PipelineId = String
  object PipelineId extends StringType[PipelineId]

  opaque type PipelineRunId = String
  object PipelineRunId extends GeneratedStringType[PipelineRunId]

  opaque type PipelineVersion = String
  object PipelineVersion extends StringType[PipelineVersion]

  opaque type ErrorCode = String
  object ErrorCode extends StringType[ErrorCode]
