/*
 * Persists each step's data as compact JSON on disk and reads it back: write hands out the file's
 * path as a DataRef, and read parses and decodes the file behind that path.
 */
package pipes.core

import cats.effect.IO
import io.circe.{Decoder, Encoder}
import io.circe.parser.decode
import io.circe.syntax.*
import pipes.core.types.*

import java.nio.file.{Files, Path}

trait DataWriter:
  def write[A: Encoder](flowId: FlowId, stepId: StepId, data: A): IO[DataRef]

trait DataReader:
  def read[A: Decoder](ref: DataRef): IO[A]

/** Stores each step's data as JSON in basePath/<flow id>/<step id>.json. */
final class LocalFileDataStore(basePath: Path) extends DataWriter, DataReader:
  def write[A: Encoder](flowId: FlowId, stepId: StepId, data: A): IO[DataRef] = IO.blocking {
    val file = basePath.resolve(FlowId.value(flowId)).resolve(s"${StepId.value(stepId)}.json")
    Files.createDirectories(file.getParent)
    // Overwrites an earlier file of the same flow and step, keeping only the latest data.
    Files.writeString(file, data.asJson.noSpaces)
    DataRef.LocalPath(file.toString)
  }

  def read[A: Decoder](ref: DataRef): IO[A] = ref match
    case DataRef.LocalPath(path) =>
      IO.blocking(Files.readString(Path.of(path))).flatMap(text => IO.fromEither(decode[A](text)))
