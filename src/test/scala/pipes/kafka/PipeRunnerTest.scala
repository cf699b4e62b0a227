/*
 * Integration tests of PipeRunner against an embedded Kafka broker and a temporary data store. One
 * test runs the whole runner from submit through the output topic, audit file and log topic; the
 * others feed one raw message to processRecord with an in-memory logger and check the outcome,
 * logged event types and published output. Each test uses its own output topic, so reading the
 * first message sees only that test's output.
 */
package pipes.kafka

import cats.effect.{Deferred, IO}
import cats.effect.unsafe.implicits.global
import fs2.kafka.KafkaProducer
import io.circe.Json
import io.circe.parser.{decode, parse}
import io.circe.syntax.*
import io.github.embeddedkafka.{EmbeddedKafka, EmbeddedKafkaConfig}
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import pipes.core.*
import pipes.core.types.*
import pipes.example.UpperCasePipe

import java.nio.file.Files
import java.time.Instant
import scala.collection.mutable.ListBuffer
import scala.concurrent.duration.*
import scala.jdk.CollectionConverters.*

/**
 * One instance serves all tests, so the broker starts once and the non-static AfterAll method can
 * stop it.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class PipeRunnerTest:
  /**
   * Port 0 lets the broker pick free ports; the real Kafka port is read back from its config.
   */
  private val kafka = EmbeddedKafka.start()(using EmbeddedKafkaConfig(kafkaPort = 0, zooKeeperPort = 0))
  private given EmbeddedKafkaConfig = kafka.config
  private val bootstrap = s"localhost:${kafka.config.kafkaPort}"
  private val dir = Files.createTempDirectory("pipes")
  private val store = LocalFileDataStore(dir.resolve("data"))

  @AfterAll def stopKafka(): Unit = kafka.stop(true)

  private def pipe(result: String => IO[PipeResult[String]]): StreamingPipe[String, String] =
    new StreamingPipe[String, String]:
      val stepId: StepId = StepId("upper")
      def process(flowId: FlowId, input: String): IO[PipeResult[String]] = result(input)

  private def withProducer[A](use: KafkaProducer[IO, String, String] => IO[A]): A =
    KafkaProducer.resource(FlowInitiator.producerSettings(bootstrap)).use(use).unsafeRunSync()

  private def message(ref: DataRef, metadata: Map[String, String] = Map.empty): String =
    FlowMessage(FlowId.generate(), StepId("init"), Instant.now(), ref, metadata).asJson.noSpaces

  /**
   * Writes text under a fresh flow id, giving each record its own data file.
   */
  private def stored(text: String): DataRef = store.write(FlowId.generate(), StepId("init"), text).unsafeRunSync()

  /** Runs processRecord on one raw message; gives its outcome and the events it logged. */
  private def process(pipe: StreamingPipe[String, String], raw: String, outputTopic: String, timeout: FiniteDuration = 10.seconds) =
    val events = ListBuffer[FlowLogEvent]()
    // Collects events in the order they are logged, so tests can check the exact sequence.
    val logger: FlowLogger = event => IO(events += event).void
    // The 60 s timeout bounds a hung record apart from the step timeout passed in, and attempt
    // turns a failure into Left instead of throwing from unsafeRunSync.
    val outcome = withProducer { producer =>
      PipeRunner.processRecord(pipe, raw, TopicName(outputTopic), store, store, producer, logger, PipelineId("p"),
        PipelineVersion("1"), PipelineRunId("run"), timeout).timeout(60.seconds).attempt
    }
    (outcome, events.toList)

  /**
   * Fails the test when the first message on the topic is no FlowMessage.
   */
  private def output(topic: String): FlowMessage = decode[FlowMessage](EmbeddedKafka.consumeFirstStringMessageFrom(topic)).toTry.get

  private def errorCode(event: FlowLogEvent) = event.payload.hcursor.downField("error").get[String]("error_code")

  @Test def flowRunsFromSubmitToOutputAuditFileAndLogTopic(): Unit =
    // bootstrapServers is overridden so the runner reaches the embedded broker.
    val config = PipeConfig
      .fromEnv(PipelineId("p"), PipelineVersion("1"), dir.resolve("audit"), TopicName("in"), TopicName("out"), TopicName("logs"), consumerGroup = "g")
      .copy(bootstrapServers = bootstrap)
    // The waiter completes a Deferred on the first step_completed event; the runner fiber is then
    // cancelled, and guarantee cancels it too if 60 s pass first.
    val upper = pipe(text => IO.pure(PipeResult.Success(text.toUpperCase, StepMetadata(Map("lang" -> "en")))))
    val flowId = withProducer(FlowInitiator.submit("hello", config.inputTopic, store, _, config.pipelineId))
    (for
      completed <- Deferred[IO, Unit]
      waiter: FlowLogger = event => IO.whenA(event.eventType == "step_completed")(completed.complete(()).void)
      runner <- PipeRunner.run(upper, config, store, store, List(waiter)).start
      _ <- completed.get.timeout(60.seconds).guarantee(runner.cancel)
    yield ()).unsafeRunSync()

    val out = output("out")
    assertEquals((flowId, "HELLO"), (out.flowId, store.read[String](out.dataRef).unsafeRunSync()))
    val runId = PipelineRunId.value(config.pipelineRunId)
    val expected = Map("pipeline_id" -> "p", "pipeline_version" -> "1", "pipeline_run_id" -> runId, "lang" -> "en")
    // Only a subset is required, so extra metadata keys do not fail the test.
    assertTrue(expected.toSet.subsetOf(out.metadata.toSet), out.metadata.toString)
    val audit = Files.readAllLines(dir.resolve(s"audit/p/$runId.jsonl")).asScala.map(parse(_).toTry.get.hcursor)
    assertEquals(List("step_started", "step_completed"), audit.map(_.get[String]("event_type").toTry.get).toList)
    assertTrue(audit.forall(_.get[String]("flow_id") == Right(FlowId.value(flowId))))
    assertEquals(2, EmbeddedKafka.consumeNumberStringMessagesFrom("logs", 2).size)

  @Test def emptyResultPublishesNothingAndLogsStepEmpty(): Unit =
    val (outcome, events) = process(UpperCasePipe, message(stored(" ")), "empty-out")
    assertEquals((Right(()), List("step_started", "step_empty")), (outcome, events.map(_.eventType)))
    // Publishing a second record shows the blank one sent nothing: the first message on the topic
    // is the one for next.
    process(UpperCasePipe, message(stored("next")), "empty-out")
    assertEquals("NEXT", store.read[String](output("empty-out").dataRef).unsafeRunSync())

  @Test def slowPipeTimesOutAndPublishesItsStoredError(): Unit =
    val (outcome, events) = process(pipe(_ => IO.never), message(stored("x")), "slow-out", 200.millis)
    // The record still succeeds; the timeout is published as stored error data with upstream error
    // metadata.
    assertTrue(outcome.isRight)
    val out = output("slow-out")
    assertEquals(Some("TIMEOUT"), out.metadata.get(FlowMetadataKeys.UpstreamErrorCode))
    assertTrue(FlowMetadataKeys.isUpstreamError(out.metadata))
    assertEquals(Right("TIMEOUT"), store.read[Json](out.dataRef).unsafeRunSync().hcursor.get[String]("error_code"))
    assertEquals(("step_failed", Right("TIMEOUT")), (events.last.eventType, errorCode(events.last)))

  @Test def upstreamErrorIsForwardedWithoutProcessing(): Unit =
    val ref = stored("x")
    val upstream = FlowMetadataKeys.errorMetadata("up", "step", "TIMEOUT", "too slow")
    // The pipe raises if called, so a Right outcome proves processing was skipped.
    val never = pipe(_ => IO.raiseError(new AssertionError("process must not be called")))
    val (outcome, events) = process(never, message(ref, upstream), "skip-out")
    val out = output("skip-out")
    assertEquals((Right(()), ref), (outcome, out.dataRef))
    assertTrue(upstream.toSet.subsetOf(out.metadata.toSet))
    assertEquals(List("step_skipped_upstream_error"), events.map(_.eventType))
    assertEquals(Right("too slow"), events.head.payload.hcursor.get[String]("upstream_message"))

  @Test def messageThatIsNoFlowMessageIsDropped(): Unit =
    assertEquals((Right(()), Nil), process(pipe(text => IO.pure(PipeResult.Success(text))), "not json", "bad-out"))

  @Test def missingDataFileLogsAnIoErrorAndFails(): Unit =
    val missing = dir.resolve("missing.json").toString
    val (outcome, events) = process(pipe(text => IO.pure(PipeResult.Success(text))), message(DataRef.LocalPath(missing)), "missing-out")
    // Unlike a timeout, a failed read fails the record, after logging step_failed naming the
    // missing path.
    assertTrue(outcome.isLeft)
    assertEquals(("step_failed", Right("IO_ERROR")), (events.last.eventType, errorCode(events.last)))
    assertTrue(events.last.payload.noSpaces.contains(missing))

  @Test def kafkaLoggerCompletesWhenItsSendFails(): Unit =
    val event = FlowLogEvent.stepStarted(FlowId.generate(), StepId("s"), Json.Null)
    // The invalid topic name makes the send fail; the test requires log to complete anyway instead
    // of raising.
    withProducer(producer => KafkaFlowLogger(producer, TopicName("not a topic!")).log(event).timeout(60.seconds))
