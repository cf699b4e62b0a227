/*
 * Models per-step audit events and writes them out: factories stamp the current time and wrap
 * named values into a JSON object payload, the given Encoder fixes snake_case field names, and
 * FlowLogger implementations consume the events. LocalFileFlowLogger appends one line per event to
 * a file per pipeline run, and composite passes each event to several loggers.
 */
package pipes.core

import cats.effect.IO
import cats.syntax.all.*
import io.circe.{Encoder, Json}
import io.circe.syntax.*
import pipes.core.types.*

import java.nio.file.{Files, Path, StandardOpenOption}
import java.time.Instant

/** An audit event of one step of one flow. */
final case class FlowLogEvent(
    flowId: FlowId,
    stepId: StepId,
    eventType: String,
    timestamp: Instant,
    payload: Json,
    metadata: Map[String, String] = Map.empty
):
  /**
   * Merges only when no key already present holds another value; equal values and new keys merge.
   * Example: metadata a=1 merged with a=1, b=2 gives a=1, b=2, while merged with a=2 gives Left
   * naming a and leaves the event untouched.
   */
  def withMergedMetadata(meta: Map[String, String]): Either[String, FlowLogEvent] =
    meta.find((key, value) => metadata.get(key).exists(_ != value)) match
      case Some((key, value)) =>
        Left(s"Metadata key '$key' is already '${metadata(key)}', cannot set it to '$value'")
      case None => Right(copy(metadata = metadata ++ meta))

object FlowLogEvent:
  /**
   * The timestamp is taken at construction, metadata starts empty, and the pairs keep their given
   * order in the payload.
   */
  private def event(flowId: FlowId, stepId: StepId, eventType: String, payload: (String, Json)*) =
    FlowLogEvent(flowId, stepId, eventType, Instant.now(), Json.obj(payload*))

  def stepStarted(flowId: FlowId, stepId: StepId, input: Json): FlowLogEvent =
    event(flowId, stepId, "step_started", "input" -> input)

  def stepCompleted(
      flowId: FlowId,
      stepId: StepId,
      durationMs: Long,
      input: Json,
      output: Json
  ): FlowLogEvent =
    event(flowId, stepId, "step_completed", "duration_ms" -> durationMs.asJson, "input" -> input, "output" -> output)

  def stepEmpty(flowId: FlowId, stepId: StepId, reason: String, input: Json): FlowLogEvent =
    event(flowId, stepId, "step_empty", "reason" -> reason.asJson, "input" -> input)

  def stepFailed(flowId: FlowId, stepId: StepId, error: PipelineError, input: Json): FlowLogEvent =
    event(flowId, stepId, "step_failed", "error" -> error.asJson, "input" -> input)

  def stepSkippedUpstreamError(
      flowId: FlowId,
      stepId: StepId,
      upstreamPipelineId: String,
      upstreamMessage: String
  ): FlowLogEvent =
    event(
      flowId,
      stepId,
      "step_skipped_upstream_error",
      "upstream_pipeline_id" -> upstreamPipelineId.asJson,
      "upstream_message" -> upstreamMessage.asJson
    )

  given Encoder[FlowLogEvent] =
    Encoder.forProduct6("flow_id", "step_id", "event_type", "timestamp", "payload", "metadata")(e =>
      (e.flowId, e.stepId, e.eventType, e.timestamp, e.payload, e.metadata)
    )

trait FlowLogger:
  def log(event: FlowLogEvent): IO[Unit]

/**
 * traverse_ runs the loggers one after another, so a logger that fails stops later ones from
 * seeing the event.
 */
object FlowLogger:
  /** Logs each event to every logger, in order. */
  def composite(loggers: List[FlowLogger]): FlowLogger = event => loggers.traverse_(_.log(event))

/** Appends each event as one JSON line to auditBasePath/<pipeline id>/<pipeline run id>.jsonl. */
final class LocalFileFlowLogger(auditBasePath: Path, pipelineId: PipelineId, pipelineRunId: PipelineRunId)
    extends FlowLogger:
  private val file =
    auditBasePath.resolve(PipelineId.value(pipelineId)).resolve(s"${PipelineRunId.value(pipelineRunId)}.jsonl")

  def log(event: FlowLogEvent): IO[Unit] = IO.blocking {
    Files.createDirectories(file.getParent)
    // CREATE with APPEND starts the file on the first event and adds to it after that; the newline
    // keeps one JSON object per line.
    Files.writeString(file, event.asJson.noSpaces + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND)
  }.void
