/*
 * Defines the four metadata keys that carry an upstream failure through a flow and builds them as
 * one map; the presence of the error code key alone decides whether a flow counts as failed
 * upstream.
 */
package pipes.core

/** Metadata keys that mark a flow whose upstream step failed. */
object FlowMetadataKeys:
  val UpstreamErrorPipelineId = "upstream_error_pipeline_id"
  val UpstreamErrorStepId = "upstream_error_step_id"
  val UpstreamErrorCode = "upstream_error_code"
  val UpstreamErrorMessage = "upstream_error_message"

  def errorMetadata(
      pipelineId: String,
      stepId: String,
      errorCode: String,
      message: String
  ): Map[String, String] = Map(
    UpstreamErrorPipelineId -> pipelineId,
    UpstreamErrorStepId -> stepId,
    UpstreamErrorCode -> errorCode,
    UpstreamErrorMessage -> message
  )

  def isUpstreamError(metadata: Map[String, String]): Boolean =
    metadata.contains(UpstreamErrorCode)
