/*
 * Connects one StreamingPipe to Kafka: run consumes FlowMessage envelopes from the input topic,
 * hands each raw value to processRecord, and commits its offset only once processRecord has
 * finished. processRecord decodes the envelope, then either forwards an upstream error unchanged
 * or reads the input through the DataReader, runs the pipe under a timeout, writes the result or
 * error through the DataWriter and publishes a new envelope. One producer is shared by output
 * publishing and the Kafka log topic logger. Any error raised by processRecord fails the consumer
 * stream and therefore run itself.
 */
package pipes.kafka

import cats.effect.IO
import fs2.kafka.*
import io.circe.{Decoder, Encoder, Json}
import io.circe.parser.decode
import io.circe.syntax.*
import pipes.core.*
import pipes.core.types.*

import java.time.Instant
import scala.concurrent.duration.*

/** Runs a single StreamingPipe against Kafka. Handles offset commits, timeouts, audit logging, and
  * dual-write to a Kafka log topic + a local file.
  *
  * Data flows via DataRef: pipes read/write data through DataReader/DataWriter. Kafka messages
  * contain only lightweight envelopes (FlowMessage with DataRef + metadata).
  */
object PipeRunner:

  /**
   * Returns IO[Nothing] because a drained consumer stream is followed by IO.never, so run only
   * ends by failing or by being cancelled.
   */
  def run[I: Decoder: Encoder, O: Encoder](
      pipe: StreamingPipe[I, O],
      config: PipeConfig,
      reader: DataReader,
      writer: DataWriter,
      extraLoggers: List[FlowLogger] = Nil
  ): IO[Nothing] =
    val consumerSettings =
      ConsumerSettings[IO, String, String]
        .withBootstrapServers(config.bootstrapServers)
        .withGroupId(config.consumerGroup)
        .withAutoOffsetReset(AutoOffsetReset.Earliest)

    val producerSettings =
      ProducerSettings[IO, String, String]
        .withBootstrapServers(config.bootstrapServers)

    KafkaProducer
      .resource(producerSettings)
      .use { producer =>
        // Build composite logger: Kafka log topic + local file + any extra loggers
        val kafkaLogger = new KafkaFlowLogger(producer, config.logTopic)
        val fileLogger =
          new LocalFileFlowLogger(config.auditBasePath, config.pipelineId, config.pipelineRunId)
        // Built once per run, so every record logs to the Kafka log topic, the local file and each
        // extra logger.
        val logger = FlowLogger.composite(List(kafkaLogger, fileLogger) ++ extraLoggers)

        KafkaConsumer
          .stream(consumerSettings)
          .subscribeTo(TopicName.value(config.inputTopic))
          .records
          .evalMap { committable =>
            // Offsets are committed only after this IO succeeds; an undecodable message still
            // succeeds, so its offset is committed and it is skipped.
            processRecord(
              pipe,
              committable.record.value,
              config.outputTopic,
              reader,
              writer,
              producer,
              logger,
              config.pipelineId,
              config.pipelineVersion,
              config.pipelineRunId,
              config.processTimeout
            ).map(_ => committable.offset)
          }
          .through(commitBatchWithin(100, 5.seconds))
          .compile
          .drain
          .flatMap(_ => IO.never)
      }

  private[kafka] def processRecord[I: Decoder: Encoder, O: Encoder](
      pipe: StreamingPipe[I, O],
      rawMessage: String,
      outputTopic: TopicName,
      reader: DataReader,
      writer: DataWriter,
      producer: KafkaProducer[IO, String, String],
      logger: FlowLogger,
      pipelineId: PipelineId,
      pipelineVersion: PipelineVersion,
      pipelineRunId: PipelineRunId,
      timeout: FiniteDuration
  ): IO[Unit] =
    decode[FlowMessage](rawMessage) match
      // Bad JSON is reported on stderr with at most 200 characters of the raw value and is not
      // raised, so one bad message never stops the stream.
      case Left(err) =>
        IO.consoleForIO.errorln(
          s"[WARN] Failed to decode FlowMessage: ${err.getMessage} | raw: ${rawMessage.take(200)}"
        )

      case Right(flowMessage) =>
        val flowId = flowMessage.flowId
        val stepId = pipe.stepId

        // Pipeline identity metadata to merge into every outgoing message and log event
        val pipelineMeta: Map[String, String] = Map(
          "pipeline_id" -> PipelineId.value(pipelineId),
          "pipeline_version" -> PipelineVersion.value(pipelineVersion),
          "pipeline_run_id" -> PipelineRunId.value(pipelineRunId)
        )

        // Adds the pipeline identity keys to each event; if the merge returns Left, the string
        // becomes an IllegalArgumentException raised in IO.
        def log(event: FlowLogEvent): IO[Unit] =
          IO.fromEither(
            event.withMergedMetadata(pipelineMeta).left.map(new IllegalArgumentException(_))
          ).flatMap(logger.log)

        def publishToOutput(msg: FlowMessage): IO[Unit] =
          // Keyed by flow id, so every envelope of one flow carries the same Kafka key.
          val record = ProducerRecord(
            TopicName.value(outputTopic),
            FlowId.value(flowId),
            msg.asJson.noSpaces
          )
          // The outer IO hands the record to the producer and the inner one waits for the broker's
          // acknowledgement, so flatten makes publishing finish only once acknowledged.
          producer.produce(ProducerRecords.one(record)).flatten.void

        // This branch sits outside handleErrorWith, so a logging or publishing failure here goes
        // straight to the stream without a stepFailed event.
        if FlowMetadataKeys.isUpstreamError(flowMessage.metadata) then
          // Upstream error - forward the reference without processing
          val upstreamPipeline = flowMessage.metadata.getOrElse(
            FlowMetadataKeys.UpstreamErrorPipelineId,
            "unknown"
          )
          val upstreamMessage = flowMessage.metadata.getOrElse(
            FlowMetadataKeys.UpstreamErrorMessage,
            "unknown error"
          )

          // Keeps the upstream data reference but restamps step id and time; missing upstream keys
          // fall back to "unknown" and "unknown error".
          val forwardMessage = FlowMessage(
            flowId = flowId,
            stepId = stepId,
            timestamp = Instant.now(),
            dataRef = flowMessage.dataRef,
            metadata = flowMessage.metadata ++ pipelineMeta
          )

          log(
            FlowLogEvent.stepSkippedUpstreamError(flowId, stepId, upstreamPipeline, upstreamMessage)
          ) >> publishToOutput(forwardMessage)

        else
          // Input JSON for log events when processing fails (only the data reference is known)
          val readErrorInputJson: Json = Json.obj(
            "data_ref" -> flowMessage.dataRef.asJson
          )

          // Normal processing path
          val processFlow =
            for
              // Read input from storage via DataReader
              input <- reader.read[I](flowMessage.dataRef)
              inputJson = input.asJson
              _ <- log(FlowLogEvent.stepStarted(flowId, stepId, inputJson))
              start <- IO.monotonic
              // On timeout the running process is cancelled and replaced by a Failure, so a slow
              // pipe takes the normal failure path instead of raising.
              result <- pipe
                .process(flowId, input)
                .timeoutTo(
                  timeout,
                  IO.pure(
                    PipeResult.Failure(
                      PipelineError.TimeoutError(
                        stepId,
                        timeout.toMillis,
                        "pipe.process"
                      )
                    )
                  )
                )
              end <- IO.monotonic
              // Measures only pipe.process, from before it starts until its result or timeout
              // arrives, excluding reading, writing and publishing.
              durationMs = (end - start).toMillis
              _ <- result match
                case PipeResult.Success(output, stepMeta) =>
                  // Later maps win on equal keys: if the incoming envelope has pipeline_id "a" and
                  // this runner is "b", the output carries "b".
                  val mergedMetadata = flowMessage.metadata ++ stepMeta.flowMetadata ++ pipelineMeta
                  val outputJson = output.asJson
                  for
                    // Write output to storage via DataWriter
                    ref <- writer.write[O](flowId, stepId, output)
                    outMessage = FlowMessage(
                      flowId = flowId,
                      stepId = stepId,
                      timestamp = Instant.now(),
                      dataRef = ref,
                      metadata = mergedMetadata
                    )
                    _ <- publishToOutput(outMessage)
                    _ <- log(
                      FlowLogEvent
                        .stepCompleted(
                          flowId,
                          stepId,
                          durationMs,
                          inputJson,
                          outputJson
                        )
                    )
                  yield ()

                // Only logged: no envelope is published, so downstream steps receive nothing for
                // this flow.
                case PipeResult.Empty(reason, _) =>
                  log(FlowLogEvent.stepEmpty(flowId, stepId, reason, inputJson))

                case PipeResult.Failure(error) =>
                  val errorMeta = FlowMetadataKeys.errorMetadata(
                    PipelineId.value(pipelineId),
                    StepId.value(stepId),
                    ErrorCode.value(PipelineError.errorCode(error)),
                    error.message
                  )
                  // Error keys override incoming ones, so a flow that already carried an error now
                  // names this pipeline and step.
                  val mergedMetadata = flowMessage.metadata ++ errorMeta ++ pipelineMeta
                  for
                    // Write error to storage via DataWriter
                    ref <- writer.write[PipelineError](flowId, stepId, error)
                    outMessage = FlowMessage(
                      flowId = flowId,
                      stepId = stepId,
                      timestamp = Instant.now(),
                      dataRef = ref,
                      metadata = mergedMetadata
                    )
                    _ <- publishToOutput(outMessage)
                    _ <- log(
                      FlowLogEvent.stepFailed(flowId, stepId, error, inputJson)
                    )
                  yield ()
            yield ()

          // Catches anything raised while reading, logging, writing or publishing, logs it as an
          // Execute IoError and re-raises it, so the offset is not committed.
          processFlow.handleErrorWith { err =>
            val details =
              s"${err.getClass.getSimpleName}: ${Option(err.getMessage).getOrElse("(no message)")}"
            // A path is reported only for local references; other DataRef kinds give None.
            val pathOpt = flowMessage.dataRef match
              case DataRef.LocalPath(p) => Some(p)
              case _                    => None

            val pipelineError = PipelineError.IoError(
              stepId = stepId,
              operation = IoOperation.Execute,
              path = pathOpt,
              details = details
            )

            // The input may never have been read, so only the data reference is logged as input;
            // if this log call fails, its error replaces the original.
            log(
              FlowLogEvent.stepFailed(flowId, stepId, pipelineError, readErrorInputJson)
            ) >> IO.raiseError(err)
          }
