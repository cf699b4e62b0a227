/*
 * Defines the contract a step implements and the outcomes it reports: process yields Success with
 * output, Empty with a reason, or Failure with a PipelineError, and the first two may carry
 * metadata for the outgoing message. A PipelineError renders a readable message and encodes as an
 * object of its error code and that message.
 */
package pipes.core

import cats.effect.IO
import io.circe.{Encoder, Json}
import io.circe.syntax.*
import pipes.core.types.*

/** One step of a pipeline; the library's user implements it. */
trait StreamingPipe[I, O]:
  def stepId: StepId
  def process(flowId: FlowId, input: I): IO[PipeResult[O]]

/** Metadata that a step adds to the flow's outgoing message. */
final case class StepMetadata(flowMetadata: Map[String, String] = Map.empty)

enum PipeResult[+O]:
  case Success(output: O, stepMeta: StepMetadata = StepMetadata())
  case Empty(reason: String, stepMeta: StepMetadata = StepMetadata())
  case Failure(error: PipelineError)

enum IoOperation:
  case Execute

enum PipelineError:
  case TimeoutError(stepId: StepId, timeoutMs: Long, operation: String)
  case IoError(stepId: StepId, operation: IoOperation, path: Option[String], details: String)

  def message: String = this match
    case TimeoutError(stepId, timeoutMs, operation) =>
      s"Step ${StepId.value(stepId)}: $operation timed out after $timeoutMs ms"
    case IoError(stepId, operation, path, details) =>
      // The path appears only when present: IoError(StepId("s"), Execute, None, "gone") renders
      // Step s: Execute failed: gone.
      s"Step ${StepId.value(stepId)}: $operation failed${path.fold("")(p => s" on $p")}: $details"

object PipelineError:
  def errorCode(error: PipelineError): ErrorCode = error match
    case _: TimeoutError => ErrorCode("TIMEOUT")
    case _: IoError      => ErrorCode("IO_ERROR")

  given Encoder[PipelineError] = Encoder.instance { error =>
    Json.obj(
      "error_code" -> errorCode(error).asJson,
      "message" -> error.message.asJson
    )
  }
