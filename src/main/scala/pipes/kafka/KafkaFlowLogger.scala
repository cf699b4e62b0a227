/*
 * Sends each flow log event as compact JSON to a Kafka log topic, keyed by flow id so one flow's
 * events share a key.
 */
package pipes.kafka

import cats.effect.IO
import cats.effect.std.Console
import fs2.kafka.*
import io.circe.syntax.*
import pipes.core.{FlowLogEvent, FlowLogger}
import pipes.core.types.{FlowId, TopicName}

class KafkaFlowLogger(producer: KafkaProducer[IO, String, String], logTopic: TopicName) extends FlowLogger:
  def log(event: FlowLogEvent): IO[Unit] =
    val record = ProducerRecord(TopicName.value(logTopic), FlowId.value(event.flowId), event.asJson.noSpaces)
    // A failed or unacknowledged send is written to stderr along with the event JSON, rather than
    // failing the caller's IO.
    producer.produce(ProducerRecords.one(record)).flatten.void.handleErrorWith { err =>
      Console[IO].errorln(
        s"[WARN] Failed to write log event to Kafka topic '${TopicName.value(logTopic)}': " +
          s"${Option(err.getMessage).getOrElse("(no message)")}. Event: ${event.asJson.noSpaces}"
      )
    }
