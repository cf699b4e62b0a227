/*
 * Builds the settings for one Kafka pipeline run, with a fresh run id from each build and the
 * broker list read from the environment.
 */
package pipes.kafka

import java.nio.file.Path
import pipes.core.types.TopicName
import pipes.core.types.{PipelineId, PipelineRunId, PipelineVersion}

import scala.concurrent.duration.{DurationInt, FiniteDuration}

final case class PipeConfig(
    pipelineId: PipelineId,
    pipelineVersion: PipelineVersion,
    pipelineRunId: PipelineRunId,
    auditBasePath: Path,
    inputTopic: TopicName,
    outputTopic: TopicName,
    logTopic: TopicName,
    consumerGroup: String,
    bootstrapServers: String,
    processTimeout: FiniteDuration
)

object PipeConfig:
  /**
   * Only the broker list comes from the environment; the rest are arguments. The log topic
   * defaults to "flow-logs" and the timeout to 30 seconds, and two calls yield different run ids.
   */
  def fromEnv(
      pipelineId: PipelineId,
      pipelineVersion: PipelineVersion,
      auditBasePath: Path,
      inputTopic: TopicName,
      outputTopic: TopicName,
      logTopic: TopicName = TopicName("flow-logs"),
      consumerGroup: String,
      processTimeout: FiniteDuration = 30.seconds
  ): PipeConfig =
    // If KAFKA_BOOTSTRAP_SERVERS is unset, the brokers default to localhost:9092.
    PipeConfig(
      pipelineId = pipelineId,
      pipelineVersion = pipelineVersion,
      pipelineRunId = PipelineRunId.generate(),
      auditBasePath = auditBasePath,
      inputTopic = inputTopic,
      outputTopic = outputTopic,
      logTopic = logTopic,
      consumerGroup = consumerGroup,
      bootstrapServers = sys.env.getOrElse("KAFKA_BOOTSTRAP_SERVERS", "localhost:9092"),
      processTimeout = processTimeout
    )
