/*
 * Implements the LifeDao interface on top of a RoomDatabase, storing sleep, steps, calls,
 * check-ins, places, location samples and suggestions in their own tables. Write methods open a
 * write transaction through performSuspending and either hand the entity to one of seven adapters
 * built in the constructor or run a fixed UPDATE or DELETE. Read methods prepare a SELECT, bind
 * its arguments, look up each column index by name and map every row into an entity. Observe
 * methods wrap the same mapping in createFlow, which runs the query again whenever its named table
 * changes. The only state is the database handle and the adapters, all fixed at construction, and
 * every prepared statement is closed in a finally block.
 */
package pl.weltetec.companion.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

/**
 * Only silences warnings for the class body; taking it away changes nothing at run time.
 */
@Suppress(
    "CAST_NEVER_SUCCEEDS",
    "UNCHECKED_CAST",
    "DEPRECATION",
    "REDUNDANT_PROJECTION",
    "REMOVAL",
)
/**
 * Every statement in this class runs against the RoomDatabase passed in here; nothing in the class
 * opens or closes that database.
 */
public class LifeDao_Impl(
  __db: RoomDatabase,
) : LifeDao {
  /**
   * Handed to each performSuspending and createFlow call, which take a connection from it for the
   * length of one block.
   */
  private val __db: RoomDatabase

  /**
   * Used only by insertSuggestion; its statement ignores conflicting rows instead of overwriting
   * them.
   */
  private val __insertAdapterOfSuggestionEntity: EntityInsertAdapter<SuggestionEntity>

  /**
   * Used only by insertPlace; unlike the suggestion adapter, a conflicting row is deleted and
   * replaced by the new one.
   */
  private val __insertAdapterOfPlaceEntity: EntityInsertAdapter<PlaceEntity>

  /**
   * Used only by insertSample; writes the four sample columns with no id column, replacing any row
   * that conflicts on a unique key.
   */
  private val __insertAdapterOfLocationSampleEntity: EntityInsertAdapter<LocationSampleEntity>

  /**
   * Used only by insertCheckin; same replace-on-conflict rule as the sample adapter.
   */
  private val __insertAdapterOfCheckinEntity: EntityInsertAdapter<CheckinEntity>

  /**
   * EntityUpsertAdapter first tries the plain INSERT and, when that fails on a unique or primary
   * key conflict, runs the paired UPDATE instead; for sleep the UPDATE matches rows by day.
   */
  private val __upsertAdapterOfSleepEntity: EntityUpsertAdapter<SleepEntity>

  /**
   * Upsert pair for steps, matched by day like sleep, so one row per day string is kept current.
   */
  private val __upsertAdapterOfStepsEntity: EntityUpsertAdapter<StepsEntity>

  /**
   * Upsert pair for calls, matched by id; the caller supplies the id, since neither statement maps
   * 0 to NULL.
   */
  private val __upsertAdapterOfCallEntity: EntityUpsertAdapter<CallEntity>
  /**
   * The handle is stored before the adapters are built; the adapters themselves only hold SQL text
   * and bind code, so none of them touches the database until a method calls them.
   */
  init {
    this.__db = __db
    this.__insertAdapterOfSuggestionEntity = object : EntityInsertAdapter<SuggestionEntity>() {
      // The id goes through nullif, so an id of 0 is stored as NULL and SQLite assigns the next
      // row id. Any other id is written as given. OR IGNORE leaves a row that already holds the id
      // or the key as it is and returns -1, so a suggestion the user dismissed stays dismissed.
      protected override fun createQuery(): String = "INSERT OR IGNORE INTO `suggestions` (`id`,`key`,`source`,`kind`,`title`,`why`,`dueAt`,`hasTime`,`secret`,`createdAt`,`status`,`questUid`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      // Parameter numbers must follow the column order in createQuery exactly; moving a column
      // there without renumbering here would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: SuggestionEntity) {
        // Bound as a plain number; the nullif in the statement turns it into NULL when it is 0.
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.key)
        statement.bindText(3, entity.source)
        statement.bindText(4, entity.kind)
        statement.bindText(5, entity.title)
        statement.bindText(6, entity.`why`)
        // Optional fields are bound as SQL NULL rather than a placeholder value, so the isNull
        // checks in the readers give back null, not 0.
        val _tmpDueAt: Long? = entity.dueAt
        if (_tmpDueAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpDueAt)
        }
        // Booleans are stored as 1 or 0; the readers map any nonzero value back to true.
        val _tmp: Int = if (entity.hasTime) 1 else 0
        statement.bindLong(8, _tmp.toLong())
        val _tmpSecret: String? = entity.secret
        if (_tmpSecret == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSecret)
        }
        statement.bindLong(10, entity.createdAt)
        statement.bindText(11, entity.status)
        val _tmpQuestUid: String? = entity.questUid
        if (_tmpQuestUid == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpQuestUid)
        }
      }
    }
    this.__insertAdapterOfPlaceEntity = object : EntityInsertAdapter<PlaceEntity>() {
      // Passing id 0 makes nullif give NULL, so SQLite picks a new row id; passing an existing id
      // replaces that place's whole row, which is how an edited place is saved through
      // insertPlace.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `places` (`id`,`name`,`lat`,`lon`,`radiusM`) VALUES (nullif(?, 0),?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: PlaceEntity) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindDouble(3, entity.lat)
        statement.bindDouble(4, entity.lon)
        // The Int radius is widened to Long for binding and narrowed back with toInt when read, so
        // any Int round trips unchanged.
        statement.bindLong(5, entity.radiusM.toLong())
      }
    }
    this.__insertAdapterOfLocationSampleEntity = object : EntityInsertAdapter<LocationSampleEntity>() {
      // No id column and no nullif: each sample is written with the at value it carries, and a
      // second sample that conflicts on a unique key replaces the first.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `location_samples` (`at`,`lat`,`lon`,`accuracyM`) VALUES (?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: LocationSampleEntity) {
        statement.bindLong(1, entity.at)
        statement.bindDouble(2, entity.lat)
        statement.bindDouble(3, entity.lon)
        // The Float accuracy is stored as a double and read back with toFloat; widening and
        // narrowing a Float this way returns the same value, for example 12.5f comes back as
        // 12.5f.
        statement.bindDouble(4, entity.accuracyM.toDouble())
      }
    }
    this.__insertAdapterOfCheckinEntity = object : EntityInsertAdapter<CheckinEntity>() {
      // Only the time and mood are written; a check-in that conflicts on a unique key replaces the
      // earlier row rather than failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `checkins` (`at`,`mood`) VALUES (?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: CheckinEntity) {
        statement.bindLong(1, entity.at)
        // Mood is widened to Long here and narrowed with toInt in the readers.
        statement.bindLong(2, entity.mood.toLong())
      }
    }
    // The insert half has no conflict clause, so a second entity for a day already stored makes it
    // fail, and that failure is what switches the adapter to the UPDATE below.
    this.__upsertAdapterOfSleepEntity = EntityUpsertAdapter<SleepEntity>(object :
        EntityInsertAdapter<SleepEntity>() {
      protected override fun createQuery(): String = "INSERT INTO `sleep` (`day`,`start`,`end`,`minutes`,`wakeups`) VALUES (?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: SleepEntity) {
        statement.bindText(1, entity.day)
        statement.bindLong(2, entity.start)
        statement.bindLong(3, entity.end)
        statement.bindLong(4, entity.minutes.toLong())
        statement.bindLong(5, entity.wakeups.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<SleepEntity>() {
      // The UPDATE rewrites every column, including day, but matches on that same day, so the day
      // of a row never changes through an upsert.
      protected override fun createQuery(): String = "UPDATE `sleep` SET `day` = ?,`start` = ?,`end` = ?,`minutes` = ?,`wakeups` = ? WHERE `day` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: SleepEntity) {
        statement.bindText(1, entity.day)
        statement.bindLong(2, entity.start)
        statement.bindLong(3, entity.end)
        statement.bindLong(4, entity.minutes.toLong())
        statement.bindLong(5, entity.wakeups.toLong())
        // The sixth parameter is the WHERE key; it is bound from the same field as the first,
        // which keeps the SET and WHERE values of day equal.
        statement.bindText(6, entity.day)
      }
    })
    this.__upsertAdapterOfStepsEntity = EntityUpsertAdapter<StepsEntity>(object :
        EntityInsertAdapter<StepsEntity>() {
      // As with sleep, this INSERT has no conflict clause, so the first write for a day inserts
      // and every later one for the same day falls through to the UPDATE.
      protected override fun createQuery(): String = "INSERT INTO `steps` (`day`,`steps`,`lastCounter`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: StepsEntity) {
        statement.bindText(1, entity.day)
        statement.bindLong(2, entity.steps.toLong())
        // lastCounter is already a Long and is bound without conversion; steps is an Int widened
        // for binding.
        statement.bindLong(3, entity.lastCounter)
      }
    }, object : EntityDeleteOrUpdateAdapter<StepsEntity>() {
      // Overwrites steps and lastCounter for the matching day, so the stored count is whatever the
      // last upserted entity held, not a sum of writes.
      protected override fun createQuery(): String = "UPDATE `steps` SET `day` = ?,`steps` = ?,`lastCounter` = ? WHERE `day` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: StepsEntity) {
        statement.bindText(1, entity.day)
        statement.bindLong(2, entity.steps.toLong())
        statement.bindLong(3, entity.lastCounter)
        // The fourth parameter is the WHERE key and repeats the day bound first.
        statement.bindText(4, entity.day)
      }
    })
    this.__upsertAdapterOfCallEntity = EntityUpsertAdapter<CallEntity>(object :
        EntityInsertAdapter<CallEntity>() {
      // The id is bound as given, so two calls with the same id count as one row: the second goes
      // through the UPDATE.
      protected override fun createQuery(): String = "INSERT INTO `calls` (`id`,`at`,`number`,`name`,`durationSec`,`type`,`note`,`recordingUri`,`askedAt`) VALUES (?,?,?,?,?,?,?,?,?)"

      // Nullable name, note, recordingUri and askedAt are each bound as NULL when absent, matching
      // the isNull checks in call, callsSince and observeCalls.
      protected override fun bind(statement: SQLiteStatement, entity: CallEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindText(3, entity.number)
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpName)
        }
        statement.bindLong(5, entity.durationSec.toLong())
        statement.bindText(6, entity.type)
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpNote)
        }
        val _tmpRecordingUri: String? = entity.recordingUri
        if (_tmpRecordingUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRecordingUri)
        }
        val _tmpAskedAt: Long? = entity.askedAt
        if (_tmpAskedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpAskedAt)
        }
      }
    }, object : EntityDeleteOrUpdateAdapter<CallEntity>() {
      // The UPDATE overwrites all nine columns, so upserting a call whose note, recordingUri or
      // askedAt is null clears any value set earlier by setCallNote, setRecording or markAsked.
      protected override fun createQuery(): String = "UPDATE `calls` SET `id` = ?,`at` = ?,`number` = ?,`name` = ?,`durationSec` = ?,`type` = ?,`note` = ?,`recordingUri` = ?,`askedAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CallEntity) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindText(3, entity.number)
        val _tmpName: String? = entity.name
        if (_tmpName == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpName)
        }
        statement.bindLong(5, entity.durationSec.toLong())
        statement.bindText(6, entity.type)
        val _tmpNote: String? = entity.note
        if (_tmpNote == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpNote)
        }
        val _tmpRecordingUri: String? = entity.recordingUri
        if (_tmpRecordingUri == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpRecordingUri)
        }
        val _tmpAskedAt: Long? = entity.askedAt
        if (_tmpAskedAt == null) {
          statement.bindNull(9)
        } else {
          statement.bindLong(9, _tmpAskedAt)
        }
        // The tenth parameter is the WHERE key and repeats the id bound first.
        statement.bindLong(10, entity.id)
      }
    })
  }

  /**
   * The two flags ask for a writable connection inside a transaction; the returned value is the
   * row id reported by insertAndReturnId, so a caller can tell a new suggestion from an ignored
   * one.
   */
  public override suspend fun insertSuggestion(s: SuggestionEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfSuggestionEntity.insertAndReturnId(_connection, s)
    _result
  }

  /**
   * With id 0 the result is the row id SQLite assigned; with an existing id the old row is
   * replaced and that same id comes back.
   */
  public override suspend fun insertPlace(p: PlaceEntity): Long = performSuspending(__db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfPlaceEntity.insertAndReturnId(_connection, p)
    _result
  }

  /**
   * Returns nothing, so a caller cannot tell whether the sample replaced an earlier row.
   */
  public override suspend fun insertSample(s: LocationSampleEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLocationSampleEntity.insert(_connection, s)
  }

  /**
   * Same write path as insertSample, on the checkins table.
   */
  public override suspend fun insertCheckin(c: CheckinEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfCheckinEntity.insert(_connection, c)
  }

  /**
   * One day's sleep: inserts the first time, updates the row for that day afterwards.
   */
  public override suspend fun upsertSleep(s: SleepEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfSleepEntity.upsert(_connection, s)
  }

  /**
   * One day's steps: inserts the first time, updates the row for that day afterwards.
   */
  public override suspend fun upsertSteps(s: StepsEntity): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfStepsEntity.upsert(_connection, s)
  }

  /**
   * All calls in the list are upserted inside one transaction, so an exception part way through
   * rolls back the earlier ones too; an empty list runs no statement.
   */
  public override suspend fun upsertCalls(c: List<CallEntity>): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfCallEntity.upsert(_connection, c)
  }

  /**
   * The argument is bound as text, so both the >= filter and the DESC order follow string
   * comparison on day, not any date arithmetic.
   */
  public override suspend fun sleepSince(since: String): List<SleepEntity> {
    val _sql: String = "SELECT * FROM sleep WHERE day >= ? ORDER BY day DESC"
    // The flags ask for a read-only connection with no transaction; one SELECT needs neither.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, since)
        // Indexes are looked up once by column name before the loop; if the table lacks a column,
        // getColumnIndexOrThrow throws before any row is read.
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfStart: Int = getColumnIndexOrThrow(_stmt, "start")
        val _columnIndexOfEnd: Int = getColumnIndexOrThrow(_stmt, "end")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfWakeups: Int = getColumnIndexOrThrow(_stmt, "wakeups")
        val _result: MutableList<SleepEntity> = mutableListOf()
        // step returns false once rows run out, so no match gives an empty list, never null.
        while (_stmt.step()) {
          val _item: SleepEntity
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpStart: Long
          _tmpStart = _stmt.getLong(_columnIndexOfStart)
          val _tmpEnd: Long
          _tmpEnd = _stmt.getLong(_columnIndexOfEnd)
          val _tmpMinutes: Int
          // Stored as a 64-bit integer and narrowed with toInt; a value beyond the Int range would
          // wrap.
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpWakeups: Int
          _tmpWakeups = _stmt.getLong(_columnIndexOfWakeups).toInt()
          _item = SleepEntity(_tmpDay,_tmpStart,_tmpEnd,_tmpMinutes,_tmpWakeups)
          _result.add(_item)
        }
        _result
      } finally {
        // Closing in finally releases the statement whether the loop finishes or a read throws.
        _stmt.close()
      }
    }
  }

  /**
   * Emits at most 60 rows, the ones with the greatest day strings, and emits again after any write
   * to sleep, including forgetSleep, which yields an empty list.
   */
  public override fun observeSleep(): Flow<List<SleepEntity>> {
    val _sql: String = "SELECT * FROM sleep ORDER BY day DESC LIMIT 60"
    // The table list tells createFlow which table to watch; a query that read another table would
    // also need that name here to be refreshed on its changes.
    return createFlow(__db, false, arrayOf("sleep")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfStart: Int = getColumnIndexOrThrow(_stmt, "start")
        val _columnIndexOfEnd: Int = getColumnIndexOrThrow(_stmt, "end")
        val _columnIndexOfMinutes: Int = getColumnIndexOrThrow(_stmt, "minutes")
        val _columnIndexOfWakeups: Int = getColumnIndexOrThrow(_stmt, "wakeups")
        val _result: MutableList<SleepEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SleepEntity
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpStart: Long
          _tmpStart = _stmt.getLong(_columnIndexOfStart)
          val _tmpEnd: Long
          _tmpEnd = _stmt.getLong(_columnIndexOfEnd)
          val _tmpMinutes: Int
          _tmpMinutes = _stmt.getLong(_columnIndexOfMinutes).toInt()
          val _tmpWakeups: Int
          _tmpWakeups = _stmt.getLong(_columnIndexOfWakeups).toInt()
          _item = SleepEntity(_tmpDay,_tmpStart,_tmpEnd,_tmpMinutes,_tmpWakeups)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only rows whose status is exactly 'pending' are returned, ordered by dueAt, or by createdAt
   * when dueAt is NULL: a row with dueAt null and createdAt 100 comes after one with dueAt 50.
   */
  public override fun observePending(): Flow<List<SuggestionEntity>> {
    val _sql: String = "SELECT * FROM suggestions WHERE status = 'pending' ORDER BY COALESCE(dueAt, createdAt)"
    // Watches suggestions, so setSuggestion moving a row out of 'pending' makes it drop from the
    // next list.
    return createFlow(__db, false, arrayOf("suggestions")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfHasTime: Int = getColumnIndexOrThrow(_stmt, "hasTime")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfQuestUid: Int = getColumnIndexOrThrow(_stmt, "questUid")
        val _result: MutableList<SuggestionEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: SuggestionEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpHasTime: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasTime).toInt()
          // Any nonzero stored value reads as true: 1 gives true, 0 gives false.
          _tmpHasTime = _tmp != 0
          val _tmpSecret: String?
          if (_stmt.isNull(_columnIndexOfSecret)) {
            _tmpSecret = null
          } else {
            _tmpSecret = _stmt.getText(_columnIndexOfSecret)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpQuestUid: String?
          if (_stmt.isNull(_columnIndexOfQuestUid)) {
            _tmpQuestUid = null
          } else {
            _tmpQuestUid = _stmt.getText(_columnIndexOfQuestUid)
          }
          _item = SuggestionEntity(_tmpId,_tmpKey,_tmpSource,_tmpKind,_tmpTitle,_tmpWhy,_tmpDueAt,_tmpHasTime,_tmpSecret,_tmpCreatedAt,_tmpStatus,_tmpQuestUid)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only the first matching row; when no row has this id the method returns null.
   */
  public override suspend fun suggestion(id: Long): SuggestionEntity? {
    val _sql: String = "SELECT * FROM suggestions WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfKey: Int = getColumnIndexOrThrow(_stmt, "key")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfWhy: Int = getColumnIndexOrThrow(_stmt, "why")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfHasTime: Int = getColumnIndexOrThrow(_stmt, "hasTime")
        val _columnIndexOfSecret: Int = getColumnIndexOrThrow(_stmt, "secret")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfStatus: Int = getColumnIndexOrThrow(_stmt, "status")
        val _columnIndexOfQuestUid: Int = getColumnIndexOrThrow(_stmt, "questUid")
        val _result: SuggestionEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpKey: String
          _tmpKey = _stmt.getText(_columnIndexOfKey)
          val _tmpSource: String
          _tmpSource = _stmt.getText(_columnIndexOfSource)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpWhy: String
          _tmpWhy = _stmt.getText(_columnIndexOfWhy)
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpHasTime: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfHasTime).toInt()
          _tmpHasTime = _tmp != 0
          val _tmpSecret: String?
          if (_stmt.isNull(_columnIndexOfSecret)) {
            _tmpSecret = null
          } else {
            _tmpSecret = _stmt.getText(_columnIndexOfSecret)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpStatus: String
          _tmpStatus = _stmt.getText(_columnIndexOfStatus)
          val _tmpQuestUid: String?
          if (_stmt.isNull(_columnIndexOfQuestUid)) {
            _tmpQuestUid = null
          } else {
            _tmpQuestUid = _stmt.getText(_columnIndexOfQuestUid)
          }
          _result = SuggestionEntity(_tmpId,_tmpKey,_tmpSource,_tmpKind,_tmpTitle,_tmpWhy,_tmpDueAt,_tmpHasTime,_tmpSecret,_tmpCreatedAt,_tmpStatus,_tmpQuestUid)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Ordered by name for display and refreshed after every write to places, including inserts that
   * replace a row.
   */
  public override fun observePlaces(): Flow<List<PlaceEntity>> {
    val _sql: String = "SELECT * FROM places ORDER BY name"
    return createFlow(__db, false, arrayOf("places")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfRadiusM: Int = getColumnIndexOrThrow(_stmt, "radiusM")
        val _result: MutableList<PlaceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpRadiusM: Int
          _tmpRadiusM = _stmt.getLong(_columnIndexOfRadiusM).toInt()
          _item = PlaceEntity(_tmpId,_tmpName,_tmpLat,_tmpLon,_tmpRadiusM)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * No ORDER BY, so the rows come in whatever order SQLite returns them; sort on the caller's side
   * if order matters.
   */
  public override suspend fun places(): List<PlaceEntity> {
    val _sql: String = "SELECT * FROM places"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfRadiusM: Int = getColumnIndexOrThrow(_stmt, "radiusM")
        val _result: MutableList<PlaceEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: PlaceEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpRadiusM: Int
          _tmpRadiusM = _stmt.getLong(_columnIndexOfRadiusM).toInt()
          _item = PlaceEntity(_tmpId,_tmpName,_tmpLat,_tmpLon,_tmpRadiusM)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The window is half-open: with from 1000 and to 2000 a sample at 1000 is included and one at
   * 2000 is not, so adjacent windows never share a sample.
   */
  public override suspend fun samples(from: Long, to: Long): List<LocationSampleEntity> {
    val _sql: String = "SELECT * FROM location_samples WHERE at >= ? AND at < ? ORDER BY at"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Both bounds are bound in the order they appear in the SQL: from first, then to.
        _stmt.bindLong(_argIndex, from)
        _argIndex = 2
        _stmt.bindLong(_argIndex, to)
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
        val _result: MutableList<LocationSampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocationSampleEntity
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccuracyM: Float
          // The column is read as a double and narrowed back to the Float the entity holds.
          _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM).toFloat()
          _item = LocationSampleEntity(_tmpAt,_tmpLat,_tmpLon,_tmpAccuracyM)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Has only a lower bound, so newer samples keep appearing; it re-emits after inserts and after
   * pruneSamples or forgetSamples delete rows.
   */
  public override fun observeSamples(from: Long): Flow<List<LocationSampleEntity>> {
    val _sql: String = "SELECT * FROM location_samples WHERE at >= ? ORDER BY at"
    return createFlow(__db, false, arrayOf("location_samples")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, from)
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfLat: Int = getColumnIndexOrThrow(_stmt, "lat")
        val _columnIndexOfLon: Int = getColumnIndexOrThrow(_stmt, "lon")
        val _columnIndexOfAccuracyM: Int = getColumnIndexOrThrow(_stmt, "accuracyM")
        val _result: MutableList<LocationSampleEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: LocationSampleEntity
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpLat: Double
          _tmpLat = _stmt.getDouble(_columnIndexOfLat)
          val _tmpLon: Double
          _tmpLon = _stmt.getDouble(_columnIndexOfLon)
          val _tmpAccuracyM: Float
          _tmpAccuracyM = _stmt.getDouble(_columnIndexOfAccuracyM).toFloat()
          _item = LocationSampleEntity(_tmpAt,_tmpLat,_tmpLon,_tmpAccuracyM)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up one day's row by exact text match; returns null when that day has no entry yet.
   */
  public override suspend fun steps(day: String): StepsEntity? {
    val _sql: String = "SELECT * FROM steps WHERE day = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, day)
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfLastCounter: Int = getColumnIndexOrThrow(_stmt, "lastCounter")
        val _result: StepsEntity?
        if (_stmt.step()) {
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpSteps: Int
          // Stored as a 64-bit integer and narrowed with toInt.
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpLastCounter: Long
          _tmpLastCounter = _stmt.getLong(_columnIndexOfLastCounter)
          _result = StepsEntity(_tmpDay,_tmpSteps,_tmpLastCounter)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits at most 60 rows, the ones with the greatest day strings, and re-emits on any change to
   * steps.
   */
  public override fun observeSteps(): Flow<List<StepsEntity>> {
    val _sql: String = "SELECT * FROM steps ORDER BY day DESC LIMIT 60"
    return createFlow(__db, false, arrayOf("steps")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfDay: Int = getColumnIndexOrThrow(_stmt, "day")
        val _columnIndexOfSteps: Int = getColumnIndexOrThrow(_stmt, "steps")
        val _columnIndexOfLastCounter: Int = getColumnIndexOrThrow(_stmt, "lastCounter")
        val _result: MutableList<StepsEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: StepsEntity
          val _tmpDay: String
          _tmpDay = _stmt.getText(_columnIndexOfDay)
          val _tmpSteps: Int
          _tmpSteps = _stmt.getLong(_columnIndexOfSteps).toInt()
          val _tmpLastCounter: Long
          _tmpLastCounter = _stmt.getLong(_columnIndexOfLastCounter)
          _item = StepsEntity(_tmpDay,_tmpSteps,_tmpLastCounter)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query as checkinsSince, but as a Flow that runs again on each change to checkins; since
   * is inclusive.
   */
  public override fun observeCheckins(since: Long): Flow<List<CheckinEntity>> {
    val _sql: String = "SELECT * FROM checkins WHERE at >= ? ORDER BY at"
    return createFlow(__db, false, arrayOf("checkins")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _result: MutableList<CheckinEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CheckinEntity
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpMood: Int
          _tmpMood = _stmt.getLong(_columnIndexOfMood).toInt()
          _item = CheckinEntity(_tmpAt,_tmpMood)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot form of observeCheckins, oldest first, with since inclusive.
   */
  public override suspend fun checkinsSince(since: Long): List<CheckinEntity> {
    val _sql: String = "SELECT * FROM checkins WHERE at >= ? ORDER BY at"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfMood: Int = getColumnIndexOrThrow(_stmt, "mood")
        val _result: MutableList<CheckinEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CheckinEntity
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpMood: Int
          _tmpMood = _stmt.getLong(_columnIndexOfMood).toInt()
          _item = CheckinEntity(_tmpAt,_tmpMood)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the call with this id, or null when none matches; nullable columns come back as null
   * through the isNull checks.
   */
  public override suspend fun call(id: Long): CallEntity? {
    val _sql: String = "SELECT * FROM calls WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfRecordingUri: Int = getColumnIndexOrThrow(_stmt, "recordingUri")
        val _columnIndexOfAskedAt: Int = getColumnIndexOrThrow(_stmt, "askedAt")
        val _result: CallEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpDurationSec: Int
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpRecordingUri: String?
          if (_stmt.isNull(_columnIndexOfRecordingUri)) {
            _tmpRecordingUri = null
          } else {
            _tmpRecordingUri = _stmt.getText(_columnIndexOfRecordingUri)
          }
          val _tmpAskedAt: Long?
          if (_stmt.isNull(_columnIndexOfAskedAt)) {
            _tmpAskedAt = null
          } else {
            _tmpAskedAt = _stmt.getLong(_columnIndexOfAskedAt)
          }
          _result = CallEntity(_tmpId,_tmpAt,_tmpNumber,_tmpName,_tmpDurationSec,_tmpType,_tmpNote,_tmpRecordingUri,_tmpAskedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Newest calls first; a call exactly at since is included.
   */
  public override suspend fun callsSince(since: Long): List<CallEntity> {
    val _sql: String = "SELECT * FROM calls WHERE at >= ? ORDER BY at DESC"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfRecordingUri: Int = getColumnIndexOrThrow(_stmt, "recordingUri")
        val _columnIndexOfAskedAt: Int = getColumnIndexOrThrow(_stmt, "askedAt")
        val _result: MutableList<CallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpDurationSec: Int
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpRecordingUri: String?
          if (_stmt.isNull(_columnIndexOfRecordingUri)) {
            _tmpRecordingUri = null
          } else {
            _tmpRecordingUri = _stmt.getText(_columnIndexOfRecordingUri)
          }
          val _tmpAskedAt: Long?
          if (_stmt.isNull(_columnIndexOfAskedAt)) {
            _tmpAskedAt = null
          } else {
            _tmpAskedAt = _stmt.getLong(_columnIndexOfAskedAt)
          }
          _item = CallEntity(_tmpId,_tmpAt,_tmpNumber,_tmpName,_tmpDurationSec,_tmpType,_tmpNote,_tmpRecordingUri,_tmpAskedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Flow form of callsSince, refreshed on every write to calls, including the single-column
   * updates below.
   */
  public override fun observeCalls(since: Long): Flow<List<CallEntity>> {
    val _sql: String = "SELECT * FROM calls WHERE at >= ? ORDER BY at DESC"
    return createFlow(__db, false, arrayOf("calls")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfNumber: Int = getColumnIndexOrThrow(_stmt, "number")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfDurationSec: Int = getColumnIndexOrThrow(_stmt, "durationSec")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfRecordingUri: Int = getColumnIndexOrThrow(_stmt, "recordingUri")
        val _columnIndexOfAskedAt: Int = getColumnIndexOrThrow(_stmt, "askedAt")
        val _result: MutableList<CallEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: CallEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpNumber: String
          _tmpNumber = _stmt.getText(_columnIndexOfNumber)
          val _tmpName: String?
          if (_stmt.isNull(_columnIndexOfName)) {
            _tmpName = null
          } else {
            _tmpName = _stmt.getText(_columnIndexOfName)
          }
          val _tmpDurationSec: Int
          _tmpDurationSec = _stmt.getLong(_columnIndexOfDurationSec).toInt()
          val _tmpType: String
          _tmpType = _stmt.getText(_columnIndexOfType)
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpRecordingUri: String?
          if (_stmt.isNull(_columnIndexOfRecordingUri)) {
            _tmpRecordingUri = null
          } else {
            _tmpRecordingUri = _stmt.getText(_columnIndexOfRecordingUri)
          }
          val _tmpAskedAt: Long?
          if (_stmt.isNull(_columnIndexOfAskedAt)) {
            _tmpAskedAt = null
          } else {
            _tmpAskedAt = _stmt.getLong(_columnIndexOfAskedAt)
          }
          _item = CallEntity(_tmpId,_tmpAt,_tmpNumber,_tmpName,_tmpDurationSec,_tmpType,_tmpNote,_tmpRecordingUri,_tmpAskedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets status and questUid together; a null questUid clears any stored value, and an id with no
   * row changes nothing and raises no error.
   */
  public override suspend fun setSuggestion(
    id: Long,
    status: String,
    questUid: String?,
  ): Unit {
    val _sql: String = "UPDATE suggestions SET status = ?, questUid = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, status)
        _argIndex = 2
        // A null argument is bound as SQL NULL, since bindText takes only a non-null string.
        if (questUid == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, questUid)
        }
        _argIndex = 3
        _stmt.bindLong(_argIndex, id)
        // One step runs the UPDATE; the count of changed rows is not read, so the method returns
        // the same way whether or not the id matched.
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes one place by id; an unknown id deletes nothing and does not fail.
   */
  public override suspend fun deletePlace(id: Long): Unit {
    val _sql: String = "DELETE FROM places WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Uses a strict less-than, so a sample at exactly before is kept; this matches the half-open
   * window in samples.
   */
  public override suspend fun pruneSamples(before: Long): Unit {
    val _sql: String = "DELETE FROM location_samples WHERE at < ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, before)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only the note column, leaving the rest of the row as it is; a null note clears it.
   */
  public override suspend fun setCallNote(id: Long, note: String?): Unit {
    val _sql: String = "UPDATE calls SET note = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (note == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, note)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Changes only recordingUri; passing null clears the stored value for that call.
   */
  public override suspend fun setRecording(id: Long, uri: String?): Unit {
    val _sql: String = "UPDATE calls SET recordingUri = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        if (uri == null) {
          _stmt.bindNull(_argIndex)
        } else {
          _stmt.bindText(_argIndex, uri)
        }
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Writes the askedAt time for one call and leaves the other columns as they are.
   */
  public override suspend fun markAsked(id: Long, at: Long): Unit {
    val _sql: String = "UPDATE calls SET askedAt = ? WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, at)
        _argIndex = 2
        _stmt.bindLong(_argIndex, id)
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Empties the sleep table with no filter; observers of sleep then receive an empty list.
   */
  public override suspend fun forgetSleep(): Unit {
    val _sql: String = "DELETE FROM sleep"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes suggestions whose source is exactly 'sms', whatever their status; the comparison is
   * case-sensitive under SQLite's default collation.
   */
  public override suspend fun forgetSms(): Unit {
    val _sql: String = "DELETE FROM suggestions WHERE source = 'sms'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every call row but leaves suggestions with source 'call', which forgetCallSuggestions
   * removes separately.
   */
  public override suspend fun forgetCalls(): Unit {
    val _sql: String = "DELETE FROM calls"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes suggestions whose source is exactly 'call', pending or not.
   */
  public override suspend fun forgetCallSuggestions(): Unit {
    val _sql: String = "DELETE FROM suggestions WHERE source = 'call'"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every location sample, unlike pruneSamples, which keeps those at or after its cutoff.
   */
  public override suspend fun forgetSamples(): Unit {
    val _sql: String = "DELETE FROM location_samples"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every saved place; insertPlace with id 0 afterwards still gets a fresh id from SQLite.
   */
  public override suspend fun forgetPlaces(): Unit {
    val _sql: String = "DELETE FROM places"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every stored day of steps, so steps returns null for any day until the next upsert.
   */
  public override suspend fun forgetSteps(): Unit {
    val _sql: String = "DELETE FROM steps"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every check-in row.
   */
  public override suspend fun forgetCheckins(): Unit {
    val _sql: String = "DELETE FROM checkins"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets recordingUri to NULL on every call but keeps the call rows themselves; it only clears the
   * stored reference and does nothing to whatever the URI points at.
   */
  public override suspend fun forgetRecordings(): Unit {
    val _sql: String = "UPDATE calls SET recordingUri = NULL"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Gives the list of type converter classes this DAO needs; each column here maps directly to a
   * number or a string, so the list is empty.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
