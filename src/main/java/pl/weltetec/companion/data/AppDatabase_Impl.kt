/*
 * Creates and checks the SQLite schema for this database at version 7, and hands out one object
 * per data-access interface. When Room opens a file it drives the delegate returned by
 * createOpenDelegate: a new file gets createAllTables, an older one runs migrations between
 * onPreMigrate and onPostMigrate, and onValidateSchema compares the live tables with the expected
 * shape. The same sixteen table names appear in createAllTables, dropAllTables, onValidateSchema,
 * createInvalidationTracker and clearAllTables, and they must stay in step across all five. Each
 * DAO accessor at the end builds its object lazily against this database instance and then keeps
 * returning that same object.
 */
package pl.weltetec.companion.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class AppDatabase_Impl : AppDatabase() {
  /**
   * Kotlin's lazy uses synchronized initialization by default, so concurrent first calls to
   * quests() still build only one QuestDao_Impl. That object is bound to this database and kept
   * for its lifetime. The six fields below follow the same pattern for their own DAOs.
   */
  private val _questDao: Lazy<QuestDao> = lazy {
    QuestDao_Impl(this)
  }

  private val _decisionDao: Lazy<DecisionDao> = lazy {
    DecisionDao_Impl(this)
  }

  private val _xpDao: Lazy<XpDao> = lazy {
    XpDao_Impl(this)
  }

  private val _outboxDao: Lazy<OutboxDao> = lazy {
    OutboxDao_Impl(this)
  }

  private val _miscDao: Lazy<MiscDao> = lazy {
    MiscDao_Impl(this)
  }

  private val _lifeDao: Lazy<LifeDao> = lazy {
    LifeDao_Impl(this)
  }

  private val _notesDao: Lazy<NotesDao> = lazy {
    NotesDao_Impl(this)
  }

  /**
   * Returns the delegate Room uses for every open of the file. It creates the tables on a new
   * file, hooks around migrations, validates the schema, and runs onOpen once the connection is
   * usable.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 7. The second argument must equal the hash written into room_master_table in
    // createAllTables. On open, the stored hash is compared against this argument, and the third
    // argument is also accepted as a match. If any table, column or index here changes without a
    // new version and new hashes, opening an existing file fails.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(7, "a0313739dc451067e49fbb3d8377a35f", "a0313739dc451067e49fbb3d8377a35f") {
      // Runs when the file has no schema yet, including after dropAllTables during destructive
      // recreation. Because of IF NOT EXISTS, each statement does nothing where the table or index
      // already exists. Each index is created after its table, and the identity row is written
      // last.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The id column uses AUTOINCREMENT, so SQLite never hands out an id that a deleted row
        // once held. For example, after ids 1 to 5 exist and row 5 is deleted, the next insert
        // still gets 6. Time-like columns such as dueAt and doneAt are plain INTEGERs, and SQLite
        // gives them no date meaning.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `quests` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uid` TEXT NOT NULL, `title` TEXT NOT NULL, `type` TEXT NOT NULL, `state` TEXT NOT NULL, `realm` TEXT NOT NULL, `source` TEXT NOT NULL, `externalId` TEXT, `externalUrl` TEXT, `estimateMin` INTEGER, `dueAt` INTEGER, `endAt` INTEGER, `allDay` INTEGER NOT NULL, `priority` INTEGER NOT NULL, `deferredUntil` INTEGER, `startedAt` INTEGER, `createdAt` INTEGER NOT NULL, `doneAt` INTEGER, `note` TEXT, `seenAt` INTEGER NOT NULL, `capSwap` INTEGER, `capDefer` INTEGER, `capDrop` INTEGER, `capComplete` INTEGER, `capLock` INTEGER, `capUnlock` INTEGER, `capCancel` INTEGER, `capDelegate` INTEGER, `isGrowth` INTEGER NOT NULL, `typeReason` TEXT, `recurrence` TEXT, `area` TEXT)")
        // A second row with an existing uid breaks this unique index: the insert fails unless it
        // uses a conflict strategy such as IGNORE or REPLACE. Columns named questUid in other
        // tables are TEXT, matching this column's type rather than the numeric id.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_quests_uid` ON `quests` (`uid`)")
        // SQLite treats NULLs as distinct in a unique index. Two rows with source S and externalId
        // NULL can therefore both exist, but a second row with source S and externalId E conflicts
        // with the first.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_quests_source_externalId` ON `quests` (`source`, `externalId`)")
        // The questUid and outboxClientId columns are nullable TEXT with no foreign key, so SQLite
        // does not check that a matching quest or outbox row exists. The undone column is NOT NULL
        // without a default, so every insert must supply it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `decisions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `questUid` TEXT, `questTitle` TEXT NOT NULL, `action` TEXT NOT NULL, `actor` TEXT NOT NULL, `reason` TEXT NOT NULL, `detail` TEXT, `prevJson` TEXT, `undone` INTEGER NOT NULL, `outboxClientId` TEXT)")
        // Non-unique indexes on at, questUid and outboxClientId allow many decisions per time
        // value, per quest and per outbox entry.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_decisions_at` ON `decisions` (`at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_decisions_questUid` ON `decisions` (`questUid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_decisions_outboxClientId` ON `decisions` (`outboxClientId`)")
        // The decisionId column has the same INTEGER type as decisions.id but no foreign key, so
        // deleting a decision leaves its xp rows in place. A NULL here means the row points to no
        // decision.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `xp` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `profession` TEXT NOT NULL, `xp` INTEGER NOT NULL, `reason` TEXT NOT NULL, `decisionId` INTEGER)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_xp_at` ON `xp` (`at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_xp_decisionId` ON `xp` (`decisionId`)")
        // The attempts and nextAttemptAt columns are NOT NULL with no default, so each queued row
        // must be written with both values set. The lastError column may stay NULL.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `outbox` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `clientId` TEXT NOT NULL, `target` TEXT NOT NULL, `kind` TEXT NOT NULL, `payloadJson` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT, `nextAttemptAt` INTEGER NOT NULL, `questUid` TEXT)")
        // A unique clientId means enqueuing the same clientId twice fails, or is resolved by
        // whatever conflict strategy the DAO insert uses.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_outbox_clientId` ON `outbox` (`clientId`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_outbox_questUid` ON `outbox` (`questUid`)")
        // The text key is the whole primary key, so the table holds one row per key. Writing the
        // same key again conflicts unless the insert replaces or ignores.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notified` (`key` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // There is one answer row per key. The questUid column is NOT NULL here, unlike in
        // decisions and notes.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `answers` (`key` TEXT NOT NULL, `questUid` TEXT NOT NULL, `answer` TEXT NOT NULL, `at` INTEGER NOT NULL, PRIMARY KEY(`key`))")
        // The primary key spans day and category. A second row for day D and category A conflicts,
        // while day D with category B is a separate row.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `usage` (`day` TEXT NOT NULL, `category` TEXT NOT NULL, `minutes` INTEGER NOT NULL, `topApps` TEXT NOT NULL, PRIMARY KEY(`day`, `category`))")
        // One row per day. Every column is NOT NULL, so an insert must supply the start, end,
        // minutes and wakeups values together.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `sleep` (`day` TEXT NOT NULL, `start` INTEGER NOT NULL, `end` INTEGER NOT NULL, `minutes` INTEGER NOT NULL, `wakeups` INTEGER NOT NULL, PRIMARY KEY(`day`))")
        // The table has both an AUTOINCREMENT id and a separately unique key. Lookups and
        // de-duplication can use key, while id only orders insertion. The status column is indexed
        // but not unique.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `suggestions` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `source` TEXT NOT NULL, `kind` TEXT NOT NULL, `title` TEXT NOT NULL, `why` TEXT NOT NULL, `dueAt` INTEGER, `hasTime` INTEGER NOT NULL, `secret` TEXT, `createdAt` INTEGER NOT NULL, `status` TEXT NOT NULL, `questUid` TEXT)")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_suggestions_key` ON `suggestions` (`key`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_suggestions_status` ON `suggestions` (`status`)")
        // Coordinates are stored as REAL and radiusM as INTEGER, all NOT NULL. No index exists
        // beyond the primary key, so other lookups scan the table.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `places` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `radiusM` INTEGER NOT NULL)")
        // The at value alone is the primary key, so two samples written with the same at value
        // collide instead of both being kept.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `location_samples` (`at` INTEGER NOT NULL, `lat` REAL NOT NULL, `lon` REAL NOT NULL, `accuracyM` REAL NOT NULL, PRIMARY KEY(`at`))")
        // One row per day. Both steps and lastCounter are NOT NULL and must be written together.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `steps` (`day` TEXT NOT NULL, `steps` INTEGER NOT NULL, `lastCounter` INTEGER NOT NULL, PRIMARY KEY(`day`))")
        // Check-ins are keyed by at alone, so a second check-in with the same at value conflicts.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `checkins` (`at` INTEGER NOT NULL, `mood` INTEGER NOT NULL, PRIMARY KEY(`at`))")
        // Unlike the other tables with an id, calls declares its key as PRIMARY KEY(id) without
        // AUTOINCREMENT. SQLite therefore keeps no sqlite_sequence high-water mark for it.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `calls` (`id` INTEGER NOT NULL, `at` INTEGER NOT NULL, `number` TEXT NOT NULL, `name` TEXT, `durationSec` INTEGER NOT NULL, `type` TEXT NOT NULL, `note` TEXT, `recordingUri` TEXT, `askedAt` INTEGER, PRIMARY KEY(`id`))")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_calls_at` ON `calls` (`at`)")
        // The queued column is NOT NULL with DEFAULT 0, so an insert that leaves it out stores 0.
        // The default is part of the validated shape below, so it must stay declared here. The
        // questUid and callId columns are nullable and carry no foreign key.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `notes` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `text` TEXT NOT NULL, `questUid` TEXT, `callId` INTEGER, `category` TEXT, `queued` INTEGER NOT NULL DEFAULT 0, `clientId` TEXT, `serverId` INTEGER, `serverStatus` TEXT, `docKind` TEXT, `sendTo` TEXT)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_at` ON `notes` (`at`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_questUid` ON `notes` (`questUid`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_notes_callId` ON `notes` (`callId`)")
        // The uploaded column is NOT NULL with DEFAULT 0, like notes.queued. The noteId column is
        // NOT NULL but has no foreign key, so SQLite does not remove file rows when their note is
        // deleted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `note_files` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `noteId` INTEGER NOT NULL, `path` TEXT NOT NULL, `name` TEXT NOT NULL, `mime` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `kind` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `uploaded` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_note_files_noteId` ON `note_files` (`noteId`)")
        // This bookkeeping table holds the identity hash Room checks on later opens.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The row id is fixed, so INSERT OR REPLACE overwrites the same single row on every run
        // instead of adding rows.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a0313739dc451067e49fbb3d8377a35f')")
      }

      // Destroys all data in the sixteen app tables; their indexes go with them. The tables
      // declare no foreign keys, so the drop order does not matter. The room_master_table is left
      // in place, and createAllTables later overwrites its row.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `quests`")
        connection.execSQL("DROP TABLE IF EXISTS `decisions`")
        connection.execSQL("DROP TABLE IF EXISTS `xp`")
        connection.execSQL("DROP TABLE IF EXISTS `outbox`")
        connection.execSQL("DROP TABLE IF EXISTS `notified`")
        connection.execSQL("DROP TABLE IF EXISTS `answers`")
        connection.execSQL("DROP TABLE IF EXISTS `usage`")
        connection.execSQL("DROP TABLE IF EXISTS `sleep`")
        connection.execSQL("DROP TABLE IF EXISTS `suggestions`")
        connection.execSQL("DROP TABLE IF EXISTS `places`")
        connection.execSQL("DROP TABLE IF EXISTS `location_samples`")
        connection.execSQL("DROP TABLE IF EXISTS `steps`")
        connection.execSQL("DROP TABLE IF EXISTS `checkins`")
        connection.execSQL("DROP TABLE IF EXISTS `calls`")
        connection.execSQL("DROP TABLE IF EXISTS `notes`")
        connection.execSQL("DROP TABLE IF EXISTS `note_files`")
      }

      // Nothing is seeded on creation, so a new file starts with every table empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      // Starts Room's change tracking on this connection. Writes to the tables listed in
      // createInvalidationTracker can then notify observing queries.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Clears FTS sync triggers before migrations run. This schema has no FTS tables, as the
      // empty shadow-table map shows, so the call normally finds nothing to drop.
      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      // No work is done after migrations.
      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // For each table in a fixed order, this builds the expected TableInfo, reads the live table
      // with read(connection, name), and compares the two. The first mismatch returns false, and
      // tables after it are not checked. Only when all sixteen match does it return true.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsQuests: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, declared type, not-null, position in the primary key (0
        // means not part of it), default value, and origin. TableInfo does not record
        // AUTOINCREMENT, so validation cannot tell whether quests.id has it.
        _columnsQuests.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("uid", TableInfo.Column("uid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("state", TableInfo.Column("state", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("realm", TableInfo.Column("realm", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // A nullable column maps to notNull false. If the live column were declared NOT NULL, or
        // the reverse, the quests comparison would fail.
        _columnsQuests.put("externalId", TableInfo.Column("externalId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("externalUrl", TableInfo.Column("externalUrl", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("estimateMin", TableInfo.Column("estimateMin", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("dueAt", TableInfo.Column("dueAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("endAt", TableInfo.Column("endAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("allDay", TableInfo.Column("allDay", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("priority", TableInfo.Column("priority", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("deferredUntil", TableInfo.Column("deferredUntil", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("startedAt", TableInfo.Column("startedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("doneAt", TableInfo.Column("doneAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("seenAt", TableInfo.Column("seenAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("capSwap", TableInfo.Column("capSwap", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("capDefer", TableInfo.Column("capDefer", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("capDrop", TableInfo.Column("capDrop", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("capComplete", TableInfo.Column("capComplete", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("capLock", TableInfo.Column("capLock", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("capUnlock", TableInfo.Column("capUnlock", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("capCancel", TableInfo.Column("capCancel", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("capDelegate", TableInfo.Column("capDelegate", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("isGrowth", TableInfo.Column("isGrowth", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("typeReason", TableInfo.Column("typeReason", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("recurrence", TableInfo.Column("recurrence", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsQuests.put("area", TableInfo.Column("area", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected set is empty. If a migration added a FOREIGN KEY to the live table, read
        // would return it and the comparison would fail.
        val _foreignKeysQuests: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesQuests: MutableSet<TableInfo.Index> = mutableSetOf()
        // Expected indexes carry their name, unique flag, columns and sort order. They must agree
        // with the CREATE INDEX statements in createAllTables.
        _indicesQuests.add(TableInfo.Index("index_quests_uid", true, listOf("uid"), listOf("ASC")))
        // For a multi-column index, the column order and the matching order list matter: source
        // then externalId, both ascending.
        _indicesQuests.add(TableInfo.Index("index_quests_source_externalId", true, listOf("source", "externalId"), listOf("ASC", "ASC")))
        val _infoQuests: TableInfo = TableInfo("quests", _columnsQuests, _foreignKeysQuests, _indicesQuests)
        // This reads the table as the file really has it. A missing table yields a description
        // that cannot equal the expected one.
        val _existingQuests: TableInfo = read(connection, "quests")
        // Equality covers columns, foreign keys and indexes together, so a drift in any one of
        // them fails the table.
        if (!_infoQuests.equals(_existingQuests)) {
          // Room turns a false result into a failed open carrying this text. The text names the
          // table and its entity class, then dumps the expected and found descriptions, which
          // helps locate the drifting column or index.
          return RoomOpenDelegate.ValidationResult(false, """
              |quests(pl.weltetec.companion.data.QuestEntity).
              | Expected:
              |${_infoQuests}
              | Found:
              |${_existingQuests}
              """.trimMargin())
        }
        // The same check applied to decisions. Its three non-unique indexes must all be present
        // under these exact names.
        val _columnsDecisions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsDecisions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisions.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisions.put("questUid", TableInfo.Column("questUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisions.put("questTitle", TableInfo.Column("questTitle", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisions.put("action", TableInfo.Column("action", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisions.put("actor", TableInfo.Column("actor", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisions.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisions.put("detail", TableInfo.Column("detail", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisions.put("prevJson", TableInfo.Column("prevJson", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisions.put("undone", TableInfo.Column("undone", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsDecisions.put("outboxClientId", TableInfo.Column("outboxClientId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysDecisions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesDecisions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesDecisions.add(TableInfo.Index("index_decisions_at", false, listOf("at"), listOf("ASC")))
        _indicesDecisions.add(TableInfo.Index("index_decisions_questUid", false, listOf("questUid"), listOf("ASC")))
        _indicesDecisions.add(TableInfo.Index("index_decisions_outboxClientId", false, listOf("outboxClientId"), listOf("ASC")))
        val _infoDecisions: TableInfo = TableInfo("decisions", _columnsDecisions, _foreignKeysDecisions, _indicesDecisions)
        val _existingDecisions: TableInfo = read(connection, "decisions")
        if (!_infoDecisions.equals(_existingDecisions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |decisions(pl.weltetec.companion.data.DecisionEntity).
              | Expected:
              |${_infoDecisions}
              | Found:
              |${_existingDecisions}
              """.trimMargin())
        }
        // The xp table is checked next. Its nullable decisionId and its two indexes must match the
        // created table.
        val _columnsXp: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsXp.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsXp.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsXp.put("profession", TableInfo.Column("profession", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsXp.put("xp", TableInfo.Column("xp", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsXp.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsXp.put("decisionId", TableInfo.Column("decisionId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysXp: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesXp: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesXp.add(TableInfo.Index("index_xp_at", false, listOf("at"), listOf("ASC")))
        _indicesXp.add(TableInfo.Index("index_xp_decisionId", false, listOf("decisionId"), listOf("ASC")))
        val _infoXp: TableInfo = TableInfo("xp", _columnsXp, _foreignKeysXp, _indicesXp)
        val _existingXp: TableInfo = read(connection, "xp")
        if (!_infoXp.equals(_existingXp)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |xp(pl.weltetec.companion.data.XpEntity).
              | Expected:
              |${_infoXp}
              | Found:
              |${_existingXp}
              """.trimMargin())
        }
        // The outbox columns are checked next. The clientId index is the only unique one and must
        // stay unique in the live table.
        val _columnsOutbox: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsOutbox.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("clientId", TableInfo.Column("clientId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("target", TableInfo.Column("target", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("payloadJson", TableInfo.Column("payloadJson", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("lastError", TableInfo.Column("lastError", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("nextAttemptAt", TableInfo.Column("nextAttemptAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsOutbox.put("questUid", TableInfo.Column("questUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysOutbox: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesOutbox: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesOutbox.add(TableInfo.Index("index_outbox_clientId", true, listOf("clientId"), listOf("ASC")))
        _indicesOutbox.add(TableInfo.Index("index_outbox_questUid", false, listOf("questUid"), listOf("ASC")))
        val _infoOutbox: TableInfo = TableInfo("outbox", _columnsOutbox, _foreignKeysOutbox, _indicesOutbox)
        val _existingOutbox: TableInfo = read(connection, "outbox")
        if (!_infoOutbox.equals(_existingOutbox)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |outbox(pl.weltetec.companion.data.OutboxEntity).
              | Expected:
              |${_infoOutbox}
              | Found:
              |${_existingOutbox}
              """.trimMargin())
        }
        // The notified table has a single text primary key at position 1 and no indexes.
        val _columnsNotified: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotified.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotified.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotified: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotified: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoNotified: TableInfo = TableInfo("notified", _columnsNotified, _foreignKeysNotified, _indicesNotified)
        val _existingNotified: TableInfo = read(connection, "notified")
        if (!_infoNotified.equals(_existingNotified)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |notified(pl.weltetec.companion.data.NotifiedEntity).
              | Expected:
              |${_infoNotified}
              | Found:
              |${_existingNotified}
              """.trimMargin())
        }
        // The answers table is keyed by key alone. The questUid column is expected NOT NULL.
        val _columnsAnswers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsAnswers.put("key", TableInfo.Column("key", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswers.put("questUid", TableInfo.Column("questUid", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswers.put("answer", TableInfo.Column("answer", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsAnswers.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysAnswers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesAnswers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoAnswers: TableInfo = TableInfo("answers", _columnsAnswers, _foreignKeysAnswers, _indicesAnswers)
        val _existingAnswers: TableInfo = read(connection, "answers")
        if (!_infoAnswers.equals(_existingAnswers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |answers(pl.weltetec.companion.data.AnswerEntity).
              | Expected:
              |${_infoAnswers}
              | Found:
              |${_existingAnswers}
              """.trimMargin())
        }
        // The composite key is recorded by position: day is 1 and category is 2. A live table
        // declared PRIMARY KEY(category, day) would swap the positions and fail.
        val _columnsUsage: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsUsage.put("day", TableInfo.Column("day", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsage.put("category", TableInfo.Column("category", "TEXT", true, 2, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsage.put("minutes", TableInfo.Column("minutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsUsage.put("topApps", TableInfo.Column("topApps", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysUsage: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesUsage: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoUsage: TableInfo = TableInfo("usage", _columnsUsage, _foreignKeysUsage, _indicesUsage)
        val _existingUsage: TableInfo = read(connection, "usage")
        if (!_infoUsage.equals(_existingUsage)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |usage(pl.weltetec.companion.data.UsageEntity).
              | Expected:
              |${_infoUsage}
              | Found:
              |${_existingUsage}
              """.trimMargin())
        }
        // The sleep table is keyed by day, and all five columns are expected NOT NULL.
        val _columnsSleep: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSleep.put("day", TableInfo.Column("day", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSleep.put("start", TableInfo.Column("start", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSleep.put("end", TableInfo.Column("end", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSleep.put("minutes", TableInfo.Column("minutes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSleep.put("wakeups", TableInfo.Column("wakeups", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSleep: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSleep: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSleep: TableInfo = TableInfo("sleep", _columnsSleep, _foreignKeysSleep, _indicesSleep)
        val _existingSleep: TableInfo = read(connection, "sleep")
        if (!_infoSleep.equals(_existingSleep)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |sleep(pl.weltetec.companion.data.SleepEntity).
              | Expected:
              |${_infoSleep}
              | Found:
              |${_existingSleep}
              """.trimMargin())
        }
        // The suggestions columns are checked next, with a unique index on key and a non-unique
        // index on status.
        val _columnsSuggestions: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSuggestions.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuggestions.put("key", TableInfo.Column("key", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuggestions.put("source", TableInfo.Column("source", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuggestions.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuggestions.put("title", TableInfo.Column("title", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuggestions.put("why", TableInfo.Column("why", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuggestions.put("dueAt", TableInfo.Column("dueAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuggestions.put("hasTime", TableInfo.Column("hasTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuggestions.put("secret", TableInfo.Column("secret", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuggestions.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuggestions.put("status", TableInfo.Column("status", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSuggestions.put("questUid", TableInfo.Column("questUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSuggestions: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSuggestions: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesSuggestions.add(TableInfo.Index("index_suggestions_key", true, listOf("key"), listOf("ASC")))
        _indicesSuggestions.add(TableInfo.Index("index_suggestions_status", false, listOf("status"), listOf("ASC")))
        val _infoSuggestions: TableInfo = TableInfo("suggestions", _columnsSuggestions, _foreignKeysSuggestions, _indicesSuggestions)
        val _existingSuggestions: TableInfo = read(connection, "suggestions")
        if (!_infoSuggestions.equals(_existingSuggestions)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |suggestions(pl.weltetec.companion.data.SuggestionEntity).
              | Expected:
              |${_infoSuggestions}
              | Found:
              |${_existingSuggestions}
              """.trimMargin())
        }
        // The places table is checked with REAL types for lat and lon and no indexes.
        val _columnsPlaces: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsPlaces.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsPlaces.put("radiusM", TableInfo.Column("radiusM", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPlaces: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPlaces: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPlaces: TableInfo = TableInfo("places", _columnsPlaces, _foreignKeysPlaces, _indicesPlaces)
        val _existingPlaces: TableInfo = read(connection, "places")
        if (!_infoPlaces.equals(_existingPlaces)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |places(pl.weltetec.companion.data.PlaceEntity).
              | Expected:
              |${_infoPlaces}
              | Found:
              |${_existingPlaces}
              """.trimMargin())
        }
        // Here at is primary-key position 1, matching PRIMARY KEY(at) in the created table.
        val _columnsLocationSamples: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLocationSamples.put("at", TableInfo.Column("at", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationSamples.put("lat", TableInfo.Column("lat", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationSamples.put("lon", TableInfo.Column("lon", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLocationSamples.put("accuracyM", TableInfo.Column("accuracyM", "REAL", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLocationSamples: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLocationSamples: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoLocationSamples: TableInfo = TableInfo("location_samples", _columnsLocationSamples, _foreignKeysLocationSamples, _indicesLocationSamples)
        val _existingLocationSamples: TableInfo = read(connection, "location_samples")
        if (!_infoLocationSamples.equals(_existingLocationSamples)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |location_samples(pl.weltetec.companion.data.LocationSampleEntity).
              | Expected:
              |${_infoLocationSamples}
              | Found:
              |${_existingLocationSamples}
              """.trimMargin())
        }
        // The steps table is keyed by day, and both counters are expected NOT NULL.
        val _columnsSteps: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsSteps.put("day", TableInfo.Column("day", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteps.put("steps", TableInfo.Column("steps", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsSteps.put("lastCounter", TableInfo.Column("lastCounter", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysSteps: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesSteps: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoSteps: TableInfo = TableInfo("steps", _columnsSteps, _foreignKeysSteps, _indicesSteps)
        val _existingSteps: TableInfo = read(connection, "steps")
        if (!_infoSteps.equals(_existingSteps)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |steps(pl.weltetec.companion.data.StepsEntity).
              | Expected:
              |${_infoSteps}
              | Found:
              |${_existingSteps}
              """.trimMargin())
        }
        // The checkins table is keyed by at, with mood expected NOT NULL.
        val _columnsCheckins: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCheckins.put("at", TableInfo.Column("at", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCheckins.put("mood", TableInfo.Column("mood", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCheckins: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCheckins: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCheckins: TableInfo = TableInfo("checkins", _columnsCheckins, _foreignKeysCheckins, _indicesCheckins)
        val _existingCheckins: TableInfo = read(connection, "checkins")
        if (!_infoCheckins.equals(_existingCheckins)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |checkins(pl.weltetec.companion.data.CheckinEntity).
              | Expected:
              |${_infoCheckins}
              | Found:
              |${_existingCheckins}
              """.trimMargin())
        }
        // The calls table is checked next. Its id is primary-key position 1 and NOT NULL, and
        // nothing here records the absence of AUTOINCREMENT.
        val _columnsCalls: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCalls.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("number", TableInfo.Column("number", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("name", TableInfo.Column("name", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("durationSec", TableInfo.Column("durationSec", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("type", TableInfo.Column("type", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("note", TableInfo.Column("note", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("recordingUri", TableInfo.Column("recordingUri", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCalls.put("askedAt", TableInfo.Column("askedAt", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCalls: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCalls: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesCalls.add(TableInfo.Index("index_calls_at", false, listOf("at"), listOf("ASC")))
        val _infoCalls: TableInfo = TableInfo("calls", _columnsCalls, _foreignKeysCalls, _indicesCalls)
        val _existingCalls: TableInfo = read(connection, "calls")
        if (!_infoCalls.equals(_existingCalls)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |calls(pl.weltetec.companion.data.CallEntity).
              | Expected:
              |${_infoCalls}
              | Found:
              |${_existingCalls}
              """.trimMargin())
        }
        val _columnsNotes: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNotes.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("text", TableInfo.Column("text", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("questUid", TableInfo.Column("questUid", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("callId", TableInfo.Column("callId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("category", TableInfo.Column("category", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The expected default is the string "0". A live queued column declared without DEFAULT 0
        // fails validation even if every stored value is 0.
        _columnsNotes.put("queued", TableInfo.Column("queued", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("clientId", TableInfo.Column("clientId", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("serverId", TableInfo.Column("serverId", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("serverStatus", TableInfo.Column("serverStatus", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("docKind", TableInfo.Column("docKind", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNotes.put("sendTo", TableInfo.Column("sendTo", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNotes: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNotes: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesNotes.add(TableInfo.Index("index_notes_at", false, listOf("at"), listOf("ASC")))
        _indicesNotes.add(TableInfo.Index("index_notes_questUid", false, listOf("questUid"), listOf("ASC")))
        // All three notes indexes are non-unique, so many notes may share the same time, quest or
        // call.
        _indicesNotes.add(TableInfo.Index("index_notes_callId", false, listOf("callId"), listOf("ASC")))
        val _infoNotes: TableInfo = TableInfo("notes", _columnsNotes, _foreignKeysNotes, _indicesNotes)
        val _existingNotes: TableInfo = read(connection, "notes")
        if (!_infoNotes.equals(_existingNotes)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |notes(pl.weltetec.companion.data.NoteEntity).
              | Expected:
              |${_infoNotes}
              | Found:
              |${_existingNotes}
              """.trimMargin())
        }
        val _columnsNoteFiles: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsNoteFiles.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteFiles.put("noteId", TableInfo.Column("noteId", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteFiles.put("path", TableInfo.Column("path", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteFiles.put("name", TableInfo.Column("name", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteFiles.put("mime", TableInfo.Column("mime", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteFiles.put("sizeBytes", TableInfo.Column("sizeBytes", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteFiles.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsNoteFiles.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The uploaded default is checked the same way as notes.queued.
        _columnsNoteFiles.put("uploaded", TableInfo.Column("uploaded", "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysNoteFiles: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesNoteFiles: MutableSet<TableInfo.Index> = mutableSetOf()
        // The only note_files index is non-unique on noteId, so one note can have any number of
        // files.
        _indicesNoteFiles.add(TableInfo.Index("index_note_files_noteId", false, listOf("noteId"), listOf("ASC")))
        val _infoNoteFiles: TableInfo = TableInfo("note_files", _columnsNoteFiles, _foreignKeysNoteFiles, _indicesNoteFiles)
        val _existingNoteFiles: TableInfo = read(connection, "note_files")
        if (!_infoNoteFiles.equals(_existingNoteFiles)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |note_files(pl.weltetec.companion.data.NoteFileEntity).
              | Expected:
              |${_infoNoteFiles}
              | Found:
              |${_existingNoteFiles}
              """.trimMargin())
        }
        // Reached only when all sixteen tables matched their expected descriptions.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * Both maps are empty because the schema declares no FTS tables and no views. The list names
   * every table, so a write to any of them can refresh observing queries. A table left out of this
   * list would change without notifying them.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, MutableSet<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "quests", "decisions", "xp", "outbox", "notified", "answers", "usage", "sleep", "suggestions", "places", "location_samples", "steps", "checkins", "calls", "notes", "note_files")
  }

  /**
   * Deletes all rows from the sixteen tables but keeps their schema. The false argument tells Room
   * no foreign keys are declared. DELETE does not reset AUTOINCREMENT counters, so if quests last
   * used id 10 before clearing, the next quest gets 11.
   */
  public override fun clearAllTables() {
    super.performClear(false, "quests", "decisions", "xp", "outbox", "notified", "answers", "usage", "sleep", "suggestions", "places", "location_samples", "steps", "checkins", "calls", "notes", "note_files")
  }

  /**
   * Maps each DAO interface to the converter classes its implementation needs. Room uses this to
   * pair converter instances supplied to the builder with the DAOs that use them.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(QuestDao::class, QuestDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(DecisionDao::class, DecisionDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(XpDao::class, XpDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(OutboxDao::class, OutboxDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(MiscDao::class, MiscDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(LifeDao::class, LifeDao_Impl.getRequiredConverters())
    _typeConvertersMap.put(NotesDao::class, NotesDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * No auto-migration specs are needed, so the set is always empty.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  /**
   * No automatic migrations are produced. Reaching version 7 from an older file depends on
   * migrations handed to the builder, or on destructive recreation through dropAllTables and
   * createAllTables.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * The first call builds the DAO through its lazy field, and every later call returns that same
   * object. The six accessors below work the same way.
   */
  public override fun quests(): QuestDao = _questDao.value

  public override fun decisions(): DecisionDao = _decisionDao.value

  public override fun xp(): XpDao = _xpDao.value

  public override fun outbox(): OutboxDao = _outboxDao.value

  public override fun misc(): MiscDao = _miscDao.value

  public override fun life(): LifeDao = _lifeDao.value

  public override fun notes(): NotesDao = _notesDao.value
}
