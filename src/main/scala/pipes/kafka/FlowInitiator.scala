/*
 * Starts a flow by storing the input through a DataWriter under a fresh flow id and step init,
 * then publishing a JSON FlowMessage that references it to Kafka.
 */
package pipes.kafka

import cats.effect.IO
import fs2.kafka.*
import io.circe.syntax.*
import io.circe.Encoder
import pipes.core.{DataWriter, FlowMessage}
import pipes.core.types.*

import java.time.Instant

object FlowInitiator:

  def submit[A](
      data: A,
      targetTopic: TopicName,
      writer: DataWriter,
      producer: KafkaProducer[IO, String, String],
      pipelineId: PipelineId,
      pipelineRunId: Option[PipelineRunId] = None,
      metadata: Map[String, String] = Map.empty
  )(using Encoder[A]): IO[FlowId] =
    val flowId = FlowId.generate()
    // Embed pipeline/run info in metadata
    val traceMeta =
      // Pipeline keys are added after the caller's metadata, so they overwrite same-named entries;
      // the run id key is added only when a run id is given.
      metadata + ("pipeline_id" -> PipelineId.value(pipelineId)) ++
        pipelineRunId.map(r => "pipeline_run_id" -> PipelineRunId.value(r))
    for
      ref <- writer.write(flowId, StepId("init"), data)
      message = FlowMessage(flowId, StepId("init"), Instant.now(), ref, traceMeta)
      record = ProducerRecord(
        TopicName.value(targetTopic),
        FlowId.value(flowId),
        message.asJson.noSpaces
      )
      // The outer IO enqueues the record and the flattened inner one waits for the broker
      // acknowledgement, so the flow id returns only after delivery.
      _ <- producer.produce(ProducerRecords.one(record)).flatten
    yield flowId

  def producerSettings(bootstrapServers: String): ProducerSettings[IO, String, String] =
    ProducerSettings[IO, String, String]
      .withBootstrapServers(bootstrapServers)
