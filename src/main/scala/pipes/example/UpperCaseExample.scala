/*
 * Runs an example pipeline of one upper-casing step: it builds its configuration through
 * PipeConfig.fromEnv, submits each command-line argument as a new flow to the input topic, then
 * hands control to PipeRunner. One local store is both writer and reader, so the runner can read
 * what submit wrote.
 */
package pipes.example

import cats.effect.{ExitCode, IO, IOApp}
import cats.syntax.all.*
import fs2.kafka.KafkaProducer
import pipes.core.*
import pipes.core.types.*
import pipes.kafka.{FlowInitiator, PipeConfig, PipeRunner}

import java.nio.file.Path

/** Upper-cases a text; a blank text ends its flow as empty. */
object UpperCasePipe extends StreamingPipe[String, String]:
  val stepId: StepId = StepId("upper-case")

  def process(flowId: FlowId, input: String): IO[PipeResult[String]] =
    // isBlank counts whitespace-only text as blank, so " " yields Empty.
    IO.pure(if input.isBlank then PipeResult.Empty("blank text") else PipeResult.Success(input.toUpperCase))

/** Submits each argument as a flow, prints its flow id, then runs UpperCasePipe until stopped. */
object UpperCaseExample extends IOApp:
  def run(args: List[String]): IO[ExitCode] =
    val config = PipeConfig.fromEnv(
      pipelineId = PipelineId("upper-case-example"),
      pipelineVersion = PipelineVersion("1"),
      auditBasePath = Path.of("target/example/audit"),
      inputTopic = TopicName("example-input"),
      outputTopic = TopicName("example-output"),
      consumerGroup = "upper-case-example"
    )
    val store = LocalFileDataStore(Path.of("target/example/data"))
    // The producer is released once every submission finishes, before the runner starts.
    KafkaProducer.resource(FlowInitiator.producerSettings(config.bootstrapServers)).use { producer =>
      args.traverse_ { text =>
        FlowInitiator
          .submit(text, config.inputTopic, store, producer, config.pipelineId, Some(config.pipelineRunId))
          .flatMap(flowId => IO.println(s"flow ${FlowId.value(flowId)}: '$text'"))
      }
    } >> PipeRunner.run(UpperCasePipe, config, store, store)
