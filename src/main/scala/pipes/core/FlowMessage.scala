package pipes.core

import io.circe.{Decoder, Encoder}
import pipes.core.types.*

import java.time.Instant

/** Where a step's data is stored; Kafka messages carry only this reference. */
enum DataRef:
  case LocalPath(path: String)

object DataRef:
  given Encoder[DataRef] = Encoder.forProduct1("local_path") { case LocalPath(path) => path }
  given Decoder[DataRef] = Decoder.forProduct1("local_path")(LocalPath.apply)

/** The Kafka envelope passed between steps. */
final case class FlowMessage(
    flowId: FlowId,
    stepId: StepId,
    timestamp: Instant,
    dataRef: DataRef,
    metadata: Map[String, String]
)

object FlowMessage:
  given Encoder[FlowMessage] =
    Encoder.forProduct5("flow_id", "step_id", "timestamp", "data_ref", "metadata")(m =>
      (m.flowId, m.stepId, m.timestamp, m.dataRef, m.metadata)
    )
  given Decoder[FlowMessage] =
    Decoder.forProduct5("flow_id", "step_id", "timestamp", "data_ref", "metadata")(FlowMessage.apply)
