/*
 * Implements QuestDao on a RoomDatabase by moving QuestEntity objects to and from the quests table
 * with hand-written SQL and positional parameter binding. The writes are insert, update, delete
 * and pruneServer, and each runs through performSuspending as a write transaction. The one-shot
 * reads run read-only without a transaction, and observeRelevant wraps its query in a Flow that
 * runs again when the quests table changes. Every read decodes a row the same way: it finds column
 * positions by name, parses enums from their stored names and turns integers back into Booleans.
 * The insert and update adapters bind the same 32 columns in the same order, and the private enum
 * helpers must agree with the string literals written into the queries.
 */
package pl.weltetec.companion.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.appendPlaceholders
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow
import pl.weltetec.companion.domain.QuestState
import pl.weltetec.companion.domain.QuestType
import pl.weltetec.companion.domain.Realm
import pl.weltetec.companion.domain.Source

/**
 * Holds only the database handle, so one instance can serve every call without shared mutable
 * state beyond the two adapters. Each method that prepares a statement itself closes it in a
 * finally block, which releases it even when binding or row decoding throws. The adapters are
 * built once per instance and reused for every insert and update.
 */
@Suppress("UNCHECKED_CAST")
public class QuestDao_Impl(
  private val db: RoomDatabase,
) : QuestDao {
  /**
   * Builds and binds the INSERT used by insert. Its 32 placeholders map one to one onto the listed
   * columns, so bind has to set exactly parameters 1 to 32 in that same column order. A shifted
   * index would put a value into the wrong column, and it may be stored there instead of failing.
   */
  private val insertAdapter: EntityInsertAdapter<QuestEntity> = object : EntityInsertAdapter<QuestEntity>() {
    // nullif(?, 0) turns a bound id of 0 into NULL, so an id of 0 is never written as the literal
    // key 0, while any other id is inserted as given. OR ABORT makes a constraint violation throw,
    // and the statement's changes are not applied.
    protected override fun createQuery(): String =
        "INSERT OR ABORT INTO `quests` (`id`,`uid`,`title`,`type`,`state`,`realm`,`source`,`externalId`,`externalUrl`,`estimateMin`,`dueAt`,`endAt`,`allDay`,`priority`,`deferredUntil`,`startedAt`,`createdAt`,`doneAt`,`note`,`seenAt`,`capSwap`,`capDefer`,`capDrop`,`capComplete`,`capLock`,`capUnlock`,`capCancel`,`capDelegate`,`isGrowth`,`typeReason`,`recurrence`,`area`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    // Runs once per insert call on the statement prepared from createQuery. Non-null properties
    // are bound directly. Nullable ones go through an if that picks bindNull or a typed bind.
    // Enums become their stored names, and Booleans become the integers 1 or 0 before binding.
    protected override fun bind(statement: SQLiteStatement, entity: QuestEntity) {
      // This is the value the nullif above inspects. For example, id 0 stores NULL in the id
      // position and id 42 stores 42.
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.uid)
      statement.bindText(3, entity.title)
      // Enums are stored as their constant names through the private helpers at the end of the
      // class. The state text written here is what the 'OPEN' and 'ACTIVE' literals in the read
      // queries compare against.
      statement.bindText(4, __QuestType_enumToString(entity.type))
      statement.bindText(5, __QuestState_enumToString(entity.state))
      statement.bindText(6, __Realm_enumToString(entity.realm))
      statement.bindText(7, __Source_enumToString(entity.source))
      // A null externalId is stored as SQL NULL, not as text. byExternal compares externalId with
      // = ?, which is never true for a NULL column, so a quest without an external id cannot be
      // found by that method.
      val _tmpExternalId: String? = entity.externalId
      if (_tmpExternalId == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpExternalId)
      }
      val _tmpExternalUrl: String? = entity.externalUrl
      if (_tmpExternalUrl == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpExternalUrl)
      }
      // estimateMin is an Int widened to Long because the statement binds integers as 64-bit
      // values. The readers narrow it back with toInt(), and a value that started as an Int always
      // survives that round trip unchanged.
      val _tmpEstimateMin: Int? = entity.estimateMin
      if (_tmpEstimateMin == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpEstimateMin.toLong())
      }
      // dueAt, endAt, deferredUntil, startedAt and doneAt are nullable Longs, and each null
      // becomes SQL NULL. doneAt also feeds the relevance queries, whose doneAt >= ? test is never
      // true for a NULL doneAt.
      val _tmpDueAt: Long? = entity.dueAt
      if (_tmpDueAt == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpDueAt)
      }
      val _tmpEndAt: Long? = entity.endAt
      if (_tmpEndAt == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpEndAt)
      }
      // allDay is non-null and stored as exactly 1 or 0. The readers treat any nonzero integer as
      // true, so only 0 reads back as false.
      val _tmp: Int = if (entity.allDay) 1 else 0
      statement.bindLong(13, _tmp.toLong())
      // priority has no null case. It is widened from Int to Long like estimateMin and narrowed
      // back with toInt() on read.
      statement.bindLong(14, entity.priority.toLong())
      val _tmpDeferredUntil: Long? = entity.deferredUntil
      if (_tmpDeferredUntil == null) {
        statement.bindNull(15)
      } else {
        statement.bindLong(15, _tmpDeferredUntil)
      }
      val _tmpStartedAt: Long? = entity.startedAt
      if (_tmpStartedAt == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpStartedAt)
      }
      // createdAt is required and is the sort key of observeRelevant. The Flow lists quests in
      // ascending order of this value.
      statement.bindLong(17, entity.createdAt)
      val _tmpDoneAt: Long? = entity.doneAt
      if (_tmpDoneAt == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, _tmpDoneAt)
      }
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpNote)
      }
      // seenAt is required, so every row has a value for pruneServer to compare against its
      // cutoff. A WELTETEC row whose seenAt is smaller than the cutoff is eligible for pruning
      // unless its uid is kept.
      statement.bindLong(20, entity.seenAt)
      val _tmpCapSwap: Boolean? = entity.capSwap
      // The eight cap flags are nullable Booleans and therefore have three stored states: 1 for
      // true, 0 for false and NULL for null. Mapping null to NULL rather than to 0 keeps false and
      // null distinct when the row is read back.
      val _tmp_1: Int? = _tmpCapSwap?.let { if (it) 1 else 0 }
      if (_tmp_1 == null) {
        statement.bindNull(21)
      } else {
        statement.bindLong(21, _tmp_1.toLong())
      }
      val _tmpCapDefer: Boolean? = entity.capDefer
      val _tmp_2: Int? = _tmpCapDefer?.let { if (it) 1 else 0 }
      if (_tmp_2 == null) {
        statement.bindNull(22)
      } else {
        statement.bindLong(22, _tmp_2.toLong())
      }
      val _tmpCapDrop: Boolean? = entity.capDrop
      val _tmp_3: Int? = _tmpCapDrop?.let { if (it) 1 else 0 }
      if (_tmp_3 == null) {
        statement.bindNull(23)
      } else {
        statement.bindLong(23, _tmp_3.toLong())
      }
      val _tmpCapComplete: Boolean? = entity.capComplete
      val _tmp_4: Int? = _tmpCapComplete?.let { if (it) 1 else 0 }
      if (_tmp_4 == null) {
        statement.bindNull(24)
      } else {
        statement.bindLong(24, _tmp_4.toLong())
      }
      val _tmpCapLock: Boolean? = entity.capLock
      val _tmp_5: Int? = _tmpCapLock?.let { if (it) 1 else 0 }
      if (_tmp_5 == null) {
        statement.bindNull(25)
      } else {
        statement.bindLong(25, _tmp_5.toLong())
      }
      val _tmpCapUnlock: Boolean? = entity.capUnlock
      val _tmp_6: Int? = _tmpCapUnlock?.let { if (it) 1 else 0 }
      if (_tmp_6 == null) {
        statement.bindNull(26)
      } else {
        statement.bindLong(26, _tmp_6.toLong())
      }
      val _tmpCapCancel: Boolean? = entity.capCancel
      val _tmp_7: Int? = _tmpCapCancel?.let { if (it) 1 else 0 }
      if (_tmp_7 == null) {
        statement.bindNull(27)
      } else {
        statement.bindLong(27, _tmp_7.toLong())
      }
      val _tmpCapDelegate: Boolean? = entity.capDelegate
      val _tmp_8: Int? = _tmpCapDelegate?.let { if (it) 1 else 0 }
      if (_tmp_8 == null) {
        statement.bindNull(28)
      } else {
        statement.bindLong(28, _tmp_8.toLong())
      }
      // isGrowth is a plain Boolean, unlike the cap flags, so it is always stored as 0 or 1 and
      // never as NULL.
      val _tmp_9: Int = if (entity.isGrowth) 1 else 0
      statement.bindLong(29, _tmp_9.toLong())
      val _tmpTypeReason: String? = entity.typeReason
      if (_tmpTypeReason == null) {
        statement.bindNull(30)
      } else {
        statement.bindText(30, _tmpTypeReason)
      }
      // recurrence is stored as whatever text the entity holds. Nothing in this class parses or
      // checks it, in either direction.
      val _tmpRecurrence: String? = entity.recurrence
      if (_tmpRecurrence == null) {
        statement.bindNull(31)
      } else {
        statement.bindText(31, _tmpRecurrence)
      }
      // area is parameter 32, the last placeholder in the VALUES list. A new column would need its
      // own placeholder, a bind call with the next index, and the same change in the update
      // adapter and every reader.
      val _tmpArea: String? = entity.area
      if (_tmpArea == null) {
        statement.bindNull(32)
      } else {
        statement.bindText(32, _tmpArea)
      }
    }
  }

  /**
   * Used by update through handle, which runs the statement once for the given entity. handle
   * reports how many rows changed, but update does not pass that count on, so an entity whose id
   * matches no row changes nothing and gives no error.
   */
  private val updateAdapter: EntityDeleteOrUpdateAdapter<QuestEntity> = object : EntityDeleteOrUpdateAdapter<QuestEntity>() {
    // The SET list rewrites all 32 columns, including id itself. The id in the WHERE clause is a
    // separate 33rd parameter bound at the end of bind. OR ABORT means a constraint violation
    // raises an exception and leaves the row as it was.
    protected override fun createQuery(): String =
        "UPDATE OR ABORT `quests` SET `id` = ?,`uid` = ?,`title` = ?,`type` = ?,`state` = ?,`realm` = ?,`source` = ?,`externalId` = ?,`externalUrl` = ?,`estimateMin` = ?,`dueAt` = ?,`endAt` = ?,`allDay` = ?,`priority` = ?,`deferredUntil` = ?,`startedAt` = ?,`createdAt` = ?,`doneAt` = ?,`note` = ?,`seenAt` = ?,`capSwap` = ?,`capDefer` = ?,`capDrop` = ?,`capComplete` = ?,`capLock` = ?,`capUnlock` = ?,`capCancel` = ?,`capDelegate` = ?,`isGrowth` = ?,`typeReason` = ?,`recurrence` = ?,`area` = ? WHERE `id` = ?"

    // Parameters 1 to 32 follow the SET list in the same order as the insert binding. The two
    // methods must stay in step when a column changes.
    protected override fun bind(statement: SQLiteStatement, entity: QuestEntity) {
      statement.bindLong(1, entity.id)
      statement.bindText(2, entity.uid)
      statement.bindText(3, entity.title)
      // The same enum helpers as in insert are used, so an update always rewrites type, state,
      // realm and source, even when only one other property changed.
      statement.bindText(4, __QuestType_enumToString(entity.type))
      statement.bindText(5, __QuestState_enumToString(entity.state))
      statement.bindText(6, __Realm_enumToString(entity.realm))
      statement.bindText(7, __Source_enumToString(entity.source))
      val _tmpExternalId: String? = entity.externalId
      if (_tmpExternalId == null) {
        statement.bindNull(8)
      } else {
        statement.bindText(8, _tmpExternalId)
      }
      val _tmpExternalUrl: String? = entity.externalUrl
      if (_tmpExternalUrl == null) {
        statement.bindNull(9)
      } else {
        statement.bindText(9, _tmpExternalUrl)
      }
      val _tmpEstimateMin: Int? = entity.estimateMin
      if (_tmpEstimateMin == null) {
        statement.bindNull(10)
      } else {
        statement.bindLong(10, _tmpEstimateMin.toLong())
      }
      val _tmpDueAt: Long? = entity.dueAt
      if (_tmpDueAt == null) {
        statement.bindNull(11)
      } else {
        statement.bindLong(11, _tmpDueAt)
      }
      val _tmpEndAt: Long? = entity.endAt
      if (_tmpEndAt == null) {
        statement.bindNull(12)
      } else {
        statement.bindLong(12, _tmpEndAt)
      }
      val _tmp: Int = if (entity.allDay) 1 else 0
      statement.bindLong(13, _tmp.toLong())
      statement.bindLong(14, entity.priority.toLong())
      val _tmpDeferredUntil: Long? = entity.deferredUntil
      if (_tmpDeferredUntil == null) {
        statement.bindNull(15)
      } else {
        statement.bindLong(15, _tmpDeferredUntil)
      }
      val _tmpStartedAt: Long? = entity.startedAt
      if (_tmpStartedAt == null) {
        statement.bindNull(16)
      } else {
        statement.bindLong(16, _tmpStartedAt)
      }
      // createdAt is rewritten along with everything else, so the caller's value replaces the
      // stored one. An update built from a new entity instead of a row read back from the table
      // would overwrite the original creation time and move the quest in observeRelevant's
      // ordering.
      statement.bindLong(17, entity.createdAt)
      val _tmpDoneAt: Long? = entity.doneAt
      if (_tmpDoneAt == null) {
        statement.bindNull(18)
      } else {
        statement.bindLong(18, _tmpDoneAt)
      }
      val _tmpNote: String? = entity.note
      if (_tmpNote == null) {
        statement.bindNull(19)
      } else {
        statement.bindText(19, _tmpNote)
      }
      // seenAt is overwritten with the entity's value. Because pruneServer deletes WELTETEC rows
      // by seenAt, the value passed here decides whether the row survives the next prune with a
      // given cutoff.
      statement.bindLong(20, entity.seenAt)
      val _tmpCapSwap: Boolean? = entity.capSwap
      val _tmp_1: Int? = _tmpCapSwap?.let { if (it) 1 else 0 }
      if (_tmp_1 == null) {
        statement.bindNull(21)
      } else {
        statement.bindLong(21, _tmp_1.toLong())
      }
      val _tmpCapDefer: Boolean? = entity.capDefer
      val _tmp_2: Int? = _tmpCapDefer?.let { if (it) 1 else 0 }
      if (_tmp_2 == null) {
        statement.bindNull(22)
      } else {
        statement.bindLong(22, _tmp_2.toLong())
      }
      val _tmpCapDrop: Boolean? = entity.capDrop
      val _tmp_3: Int? = _tmpCapDrop?.let { if (it) 1 else 0 }
      if (_tmp_3 == null) {
        statement.bindNull(23)
      } else {
        statement.bindLong(23, _tmp_3.toLong())
      }
      val _tmpCapComplete: Boolean? = entity.capComplete
      val _tmp_4: Int? = _tmpCapComplete?.let { if (it) 1 else 0 }
      if (_tmp_4 == null) {
        statement.bindNull(24)
      } else {
        statement.bindLong(24, _tmp_4.toLong())
      }
      val _tmpCapLock: Boolean? = entity.capLock
      val _tmp_5: Int? = _tmpCapLock?.let { if (it) 1 else 0 }
      if (_tmp_5 == null) {
        statement.bindNull(25)
      } else {
        statement.bindLong(25, _tmp_5.toLong())
      }
      val _tmpCapUnlock: Boolean? = entity.capUnlock
      val _tmp_6: Int? = _tmpCapUnlock?.let { if (it) 1 else 0 }
      if (_tmp_6 == null) {
        statement.bindNull(26)
      } else {
        statement.bindLong(26, _tmp_6.toLong())
      }
      val _tmpCapCancel: Boolean? = entity.capCancel
      val _tmp_7: Int? = _tmpCapCancel?.let { if (it) 1 else 0 }
      if (_tmp_7 == null) {
        statement.bindNull(27)
      } else {
        statement.bindLong(27, _tmp_7.toLong())
      }
      val _tmpCapDelegate: Boolean? = entity.capDelegate
      val _tmp_8: Int? = _tmpCapDelegate?.let { if (it) 1 else 0 }
      if (_tmp_8 == null) {
        statement.bindNull(28)
      } else {
        statement.bindLong(28, _tmp_8.toLong())
      }
      val _tmp_9: Int = if (entity.isGrowth) 1 else 0
      statement.bindLong(29, _tmp_9.toLong())
      val _tmpTypeReason: String? = entity.typeReason
      if (_tmpTypeReason == null) {
        statement.bindNull(30)
      } else {
        statement.bindText(30, _tmpTypeReason)
      }
      val _tmpRecurrence: String? = entity.recurrence
      if (_tmpRecurrence == null) {
        statement.bindNull(31)
      } else {
        statement.bindText(31, _tmpRecurrence)
      }
      val _tmpArea: String? = entity.area
      if (_tmpArea == null) {
        statement.bindNull(32)
      } else {
        statement.bindText(32, _tmpArea)
      }
      // Parameter 33 feeds the WHERE clause. It is the same entity.id bound as parameter 1, so an
      // update always targets and keeps the entity's current id and can never move a row to a new
      // key.
      statement.bindLong(33, entity.id)
    }
  }

  /**
   * Runs the insert in a write transaction and returns the row id that insertAndReturnId reports
   * for the new row. The entity object passed in is not changed, so a caller that passed id 0 must
   * take the stored key from this return value. A failed insert throws instead of returning.
   */
  public override suspend fun insert(q: QuestEntity): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = insertAdapter.insertAndReturnId(_connection, q)
    _result
  }

  /**
   * Wraps one UPDATE in a write transaction. The row is matched by the entity's id alone, so the
   * entity must carry the id of a stored row, such as one returned by insert or read back by a
   * query. Every column of the matched row is replaced.
   */
  public override suspend fun update(q: QuestEntity): Unit = performSuspending(db, false, true) { _connection ->
    updateAdapter.handle(_connection, q)
  }

  /**
   * Returns a Flow whose collection runs the query, emits the list, and runs the query again
   * whenever Room sees a write to the quests table, including writes made by this class. A row
   * qualifies if its state is OPEN or ACTIVE, or if its doneAt is at or after since, whatever its
   * state. Example: with since = 1000, an OPEN row, a DONE row with doneAt 1000 and a DROPPED row
   * with doneAt 1500 are kept, and DONE rows with doneAt 999 or NULL are left out.
   */
  public override fun observeRelevant(since: Long): Flow<List<QuestEntity>> {
    // ORDER BY createdAt sorts ascending, so the oldest-created quest comes first. Rows with equal
    // createdAt come out in an order SQLite does not promise.
    val _sql: String = "SELECT * FROM quests WHERE state IN ('OPEN','ACTIVE') OR doneAt >= ? ORDER BY createdAt"
    // false means each run is not wrapped in a transaction. arrayOf("quests") names the only table
    // whose changes trigger a new run, so writes to any other table never refresh this Flow.
    return createFlow(db, false, arrayOf("quests")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The single placeholder is the doneAt cutoff, bound again on each run from the since
        // value captured when the Flow was created.
        _stmt.bindLong(_argIndex, since)
        // Column positions are looked up by name on the prepared statement instead of being
        // assumed from SELECT *, so the table's physical column order does not matter. A missing
        // column makes getColumnIndexOrThrow throw before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRealm: Int = getColumnIndexOrThrow(_stmt, "realm")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfExternalUrl: Int = getColumnIndexOrThrow(_stmt, "externalUrl")
        val _columnIndexOfEstimateMin: Int = getColumnIndexOrThrow(_stmt, "estimateMin")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfAllDay: Int = getColumnIndexOrThrow(_stmt, "allDay")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfDeferredUntil: Int = getColumnIndexOrThrow(_stmt, "deferredUntil")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSeenAt: Int = getColumnIndexOrThrow(_stmt, "seenAt")
        val _columnIndexOfCapSwap: Int = getColumnIndexOrThrow(_stmt, "capSwap")
        val _columnIndexOfCapDefer: Int = getColumnIndexOrThrow(_stmt, "capDefer")
        val _columnIndexOfCapDrop: Int = getColumnIndexOrThrow(_stmt, "capDrop")
        val _columnIndexOfCapComplete: Int = getColumnIndexOrThrow(_stmt, "capComplete")
        val _columnIndexOfCapLock: Int = getColumnIndexOrThrow(_stmt, "capLock")
        val _columnIndexOfCapUnlock: Int = getColumnIndexOrThrow(_stmt, "capUnlock")
        val _columnIndexOfCapCancel: Int = getColumnIndexOrThrow(_stmt, "capCancel")
        val _columnIndexOfCapDelegate: Int = getColumnIndexOrThrow(_stmt, "capDelegate")
        val _columnIndexOfIsGrowth: Int = getColumnIndexOrThrow(_stmt, "isGrowth")
        val _columnIndexOfTypeReason: Int = getColumnIndexOrThrow(_stmt, "typeReason")
        val _columnIndexOfRecurrence: Int = getColumnIndexOrThrow(_stmt, "recurrence")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        // A new list is built on every run. A query with no matching rows yields an empty list,
        // never null.
        val _result: MutableList<QuestEntity> = mutableListOf()
        // step() moves to the next row and returns false after the last one, so the loop decodes
        // each returned row exactly once.
        while (_stmt.step()) {
          val _item: QuestEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUid: String
          // uid and title are read with getText and no isNull check, matching their non-null types
          // in QuestEntity.
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpType: QuestType
          // Stored enum names are parsed back by the stringToEnum helpers. An unknown name throws
          // IllegalArgumentException, which ends this run of the query and reaches the Flow's
          // collector as an error.
          _tmpType = __QuestType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpState: QuestState
          _tmpState = __QuestState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpRealm: Realm
          _tmpRealm = __Realm_stringToEnum(_stmt.getText(_columnIndexOfRealm))
          val _tmpSource: Source
          _tmpSource = __Source_stringToEnum(_stmt.getText(_columnIndexOfSource))
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpExternalUrl: String?
          if (_stmt.isNull(_columnIndexOfExternalUrl)) {
            _tmpExternalUrl = null
          } else {
            _tmpExternalUrl = _stmt.getText(_columnIndexOfExternalUrl)
          }
          val _tmpEstimateMin: Int?
          if (_stmt.isNull(_columnIndexOfEstimateMin)) {
            _tmpEstimateMin = null
          } else {
            // toInt() keeps only the low 32 bits, so a stored value beyond the Int range would
            // come back as a different number. Values written by insert or update always fit,
            // because they started as an Int.
            _tmpEstimateMin = _stmt.getLong(_columnIndexOfEstimateMin).toInt()
          }
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          val _tmpAllDay: Boolean
          val _tmp: Int
          // The Boolean is derived with != 0 rather than == 1. For example, 1 or 5 read as true
          // and only 0 reads as false.
          _tmp = _stmt.getLong(_columnIndexOfAllDay).toInt()
          _tmpAllDay = _tmp != 0
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpDeferredUntil: Long?
          if (_stmt.isNull(_columnIndexOfDeferredUntil)) {
            _tmpDeferredUntil = null
          } else {
            _tmpDeferredUntil = _stmt.getLong(_columnIndexOfDeferredUntil)
          }
          val _tmpStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmpStartedAt = null
          } else {
            _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpSeenAt: Long
          _tmpSeenAt = _stmt.getLong(_columnIndexOfSeenAt)
          val _tmpCapSwap: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfCapSwap)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCapSwap).toInt()
          }
          // let runs only for a non-null Int. A NULL column therefore stays null, 0 becomes false,
          // and any other integer becomes true, which restores the three states the binder wrote.
          _tmpCapSwap = _tmp_1?.let { it != 0 }
          val _tmpCapDefer: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfCapDefer)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfCapDefer).toInt()
          }
          _tmpCapDefer = _tmp_2?.let { it != 0 }
          val _tmpCapDrop: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfCapDrop)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCapDrop).toInt()
          }
          _tmpCapDrop = _tmp_3?.let { it != 0 }
          val _tmpCapComplete: Boolean?
          val _tmp_4: Int?
          if (_stmt.isNull(_columnIndexOfCapComplete)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfCapComplete).toInt()
          }
          _tmpCapComplete = _tmp_4?.let { it != 0 }
          val _tmpCapLock: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfCapLock)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfCapLock).toInt()
          }
          _tmpCapLock = _tmp_5?.let { it != 0 }
          val _tmpCapUnlock: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfCapUnlock)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfCapUnlock).toInt()
          }
          _tmpCapUnlock = _tmp_6?.let { it != 0 }
          val _tmpCapCancel: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfCapCancel)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfCapCancel).toInt()
          }
          _tmpCapCancel = _tmp_7?.let { it != 0 }
          val _tmpCapDelegate: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfCapDelegate)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfCapDelegate).toInt()
          }
          _tmpCapDelegate = _tmp_8?.let { it != 0 }
          val _tmpIsGrowth: Boolean
          val _tmp_9: Int
          // isGrowth is read without an isNull check, like allDay, because both are written as 0
          // or 1 and never as NULL.
          _tmp_9 = _stmt.getLong(_columnIndexOfIsGrowth).toInt()
          _tmpIsGrowth = _tmp_9 != 0
          val _tmpTypeReason: String?
          if (_stmt.isNull(_columnIndexOfTypeReason)) {
            _tmpTypeReason = null
          } else {
            _tmpTypeReason = _stmt.getText(_columnIndexOfTypeReason)
          }
          val _tmpRecurrence: String?
          if (_stmt.isNull(_columnIndexOfRecurrence)) {
            _tmpRecurrence = null
          } else {
            _tmpRecurrence = _stmt.getText(_columnIndexOfRecurrence)
          }
          val _tmpArea: String?
          if (_stmt.isNull(_columnIndexOfArea)) {
            _tmpArea = null
          } else {
            _tmpArea = _stmt.getText(_columnIndexOfArea)
          }
          // The constructor call is positional, so the argument order must match QuestEntity's
          // parameter order. That order is the same as the insert column list.
          _item = QuestEntity(_tmpId,_tmpUid,_tmpTitle,_tmpType,_tmpState,_tmpRealm,_tmpSource,_tmpExternalId,_tmpExternalUrl,_tmpEstimateMin,_tmpDueAt,_tmpEndAt,_tmpAllDay,_tmpPriority,_tmpDeferredUntil,_tmpStartedAt,_tmpCreatedAt,_tmpDoneAt,_tmpNote,_tmpSeenAt,_tmpCapSwap,_tmpCapDefer,_tmpCapDrop,_tmpCapComplete,_tmpCapLock,_tmpCapUnlock,_tmpCapCancel,_tmpCapDelegate,_tmpIsGrowth,_tmpTypeReason,_tmpRecurrence,_tmpArea)
          _result.add(_item)
        }
        // The list is the value of the block, and createFlow emits it as the next element of the
        // Flow.
        _result
      } finally {
        // Closing in finally releases the statement even when a row fails to decode, so a bad row
        // does not leave a prepared statement open.
        _stmt.close()
      }
    }
  }

  /**
   * A one-shot version of observeRelevant's filter: OPEN or ACTIVE, or doneAt at or after since.
   * It has no ORDER BY, so unlike the Flow the list comes back in whatever order SQLite produces,
   * and callers must not rely on it.
   */
  public override suspend fun relevant(since: Long): List<QuestEntity> {
    val _sql: String = "SELECT * FROM quests WHERE state IN ('OPEN','ACTIVE') OR doneAt >= ?"
    // The arguments true, false request a read-only connection and no transaction, which is enough
    // for a single SELECT.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // since is parameter 1, the only placeholder, and compares against doneAt.
        _stmt.bindLong(_argIndex, since)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRealm: Int = getColumnIndexOrThrow(_stmt, "realm")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfExternalUrl: Int = getColumnIndexOrThrow(_stmt, "externalUrl")
        val _columnIndexOfEstimateMin: Int = getColumnIndexOrThrow(_stmt, "estimateMin")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfAllDay: Int = getColumnIndexOrThrow(_stmt, "allDay")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfDeferredUntil: Int = getColumnIndexOrThrow(_stmt, "deferredUntil")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSeenAt: Int = getColumnIndexOrThrow(_stmt, "seenAt")
        val _columnIndexOfCapSwap: Int = getColumnIndexOrThrow(_stmt, "capSwap")
        val _columnIndexOfCapDefer: Int = getColumnIndexOrThrow(_stmt, "capDefer")
        val _columnIndexOfCapDrop: Int = getColumnIndexOrThrow(_stmt, "capDrop")
        val _columnIndexOfCapComplete: Int = getColumnIndexOrThrow(_stmt, "capComplete")
        val _columnIndexOfCapLock: Int = getColumnIndexOrThrow(_stmt, "capLock")
        val _columnIndexOfCapUnlock: Int = getColumnIndexOrThrow(_stmt, "capUnlock")
        val _columnIndexOfCapCancel: Int = getColumnIndexOrThrow(_stmt, "capCancel")
        val _columnIndexOfCapDelegate: Int = getColumnIndexOrThrow(_stmt, "capDelegate")
        val _columnIndexOfIsGrowth: Int = getColumnIndexOrThrow(_stmt, "isGrowth")
        val _columnIndexOfTypeReason: Int = getColumnIndexOrThrow(_stmt, "typeReason")
        val _columnIndexOfRecurrence: Int = getColumnIndexOrThrow(_stmt, "recurrence")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        // Each row becomes one QuestEntity. The decoding matches observeRelevant column for
        // column, so a change to the row mapping has to be made in every read method in this
        // class.
        val _result: MutableList<QuestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuestEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpType: QuestType
          _tmpType = __QuestType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpState: QuestState
          _tmpState = __QuestState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpRealm: Realm
          _tmpRealm = __Realm_stringToEnum(_stmt.getText(_columnIndexOfRealm))
          val _tmpSource: Source
          _tmpSource = __Source_stringToEnum(_stmt.getText(_columnIndexOfSource))
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpExternalUrl: String?
          if (_stmt.isNull(_columnIndexOfExternalUrl)) {
            _tmpExternalUrl = null
          } else {
            _tmpExternalUrl = _stmt.getText(_columnIndexOfExternalUrl)
          }
          val _tmpEstimateMin: Int?
          if (_stmt.isNull(_columnIndexOfEstimateMin)) {
            _tmpEstimateMin = null
          } else {
            _tmpEstimateMin = _stmt.getLong(_columnIndexOfEstimateMin).toInt()
          }
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          val _tmpAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllDay).toInt()
          _tmpAllDay = _tmp != 0
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpDeferredUntil: Long?
          if (_stmt.isNull(_columnIndexOfDeferredUntil)) {
            _tmpDeferredUntil = null
          } else {
            _tmpDeferredUntil = _stmt.getLong(_columnIndexOfDeferredUntil)
          }
          val _tmpStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmpStartedAt = null
          } else {
            _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpSeenAt: Long
          _tmpSeenAt = _stmt.getLong(_columnIndexOfSeenAt)
          val _tmpCapSwap: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfCapSwap)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCapSwap).toInt()
          }
          _tmpCapSwap = _tmp_1?.let { it != 0 }
          val _tmpCapDefer: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfCapDefer)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfCapDefer).toInt()
          }
          _tmpCapDefer = _tmp_2?.let { it != 0 }
          val _tmpCapDrop: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfCapDrop)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCapDrop).toInt()
          }
          _tmpCapDrop = _tmp_3?.let { it != 0 }
          val _tmpCapComplete: Boolean?
          val _tmp_4: Int?
          if (_stmt.isNull(_columnIndexOfCapComplete)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfCapComplete).toInt()
          }
          _tmpCapComplete = _tmp_4?.let { it != 0 }
          val _tmpCapLock: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfCapLock)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfCapLock).toInt()
          }
          _tmpCapLock = _tmp_5?.let { it != 0 }
          val _tmpCapUnlock: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfCapUnlock)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfCapUnlock).toInt()
          }
          _tmpCapUnlock = _tmp_6?.let { it != 0 }
          val _tmpCapCancel: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfCapCancel)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfCapCancel).toInt()
          }
          _tmpCapCancel = _tmp_7?.let { it != 0 }
          val _tmpCapDelegate: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfCapDelegate)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfCapDelegate).toInt()
          }
          _tmpCapDelegate = _tmp_8?.let { it != 0 }
          val _tmpIsGrowth: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsGrowth).toInt()
          _tmpIsGrowth = _tmp_9 != 0
          val _tmpTypeReason: String?
          if (_stmt.isNull(_columnIndexOfTypeReason)) {
            _tmpTypeReason = null
          } else {
            _tmpTypeReason = _stmt.getText(_columnIndexOfTypeReason)
          }
          val _tmpRecurrence: String?
          if (_stmt.isNull(_columnIndexOfRecurrence)) {
            _tmpRecurrence = null
          } else {
            _tmpRecurrence = _stmt.getText(_columnIndexOfRecurrence)
          }
          val _tmpArea: String?
          if (_stmt.isNull(_columnIndexOfArea)) {
            _tmpArea = null
          } else {
            _tmpArea = _stmt.getText(_columnIndexOfArea)
          }
          _item = QuestEntity(_tmpId,_tmpUid,_tmpTitle,_tmpType,_tmpState,_tmpRealm,_tmpSource,_tmpExternalId,_tmpExternalUrl,_tmpEstimateMin,_tmpDueAt,_tmpEndAt,_tmpAllDay,_tmpPriority,_tmpDeferredUntil,_tmpStartedAt,_tmpCreatedAt,_tmpDoneAt,_tmpNote,_tmpSeenAt,_tmpCapSwap,_tmpCapDefer,_tmpCapDrop,_tmpCapComplete,_tmpCapLock,_tmpCapUnlock,_tmpCapCancel,_tmpCapDelegate,_tmpIsGrowth,_tmpTypeReason,_tmpRecurrence,_tmpArea)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up a quest by exact uid and returns null when no row matches.
   */
  public override suspend fun byUid(uid: String): QuestEntity? {
    val _sql: String = "SELECT * FROM quests WHERE uid = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, uid)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRealm: Int = getColumnIndexOrThrow(_stmt, "realm")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfExternalUrl: Int = getColumnIndexOrThrow(_stmt, "externalUrl")
        val _columnIndexOfEstimateMin: Int = getColumnIndexOrThrow(_stmt, "estimateMin")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfAllDay: Int = getColumnIndexOrThrow(_stmt, "allDay")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfDeferredUntil: Int = getColumnIndexOrThrow(_stmt, "deferredUntil")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSeenAt: Int = getColumnIndexOrThrow(_stmt, "seenAt")
        val _columnIndexOfCapSwap: Int = getColumnIndexOrThrow(_stmt, "capSwap")
        val _columnIndexOfCapDefer: Int = getColumnIndexOrThrow(_stmt, "capDefer")
        val _columnIndexOfCapDrop: Int = getColumnIndexOrThrow(_stmt, "capDrop")
        val _columnIndexOfCapComplete: Int = getColumnIndexOrThrow(_stmt, "capComplete")
        val _columnIndexOfCapLock: Int = getColumnIndexOrThrow(_stmt, "capLock")
        val _columnIndexOfCapUnlock: Int = getColumnIndexOrThrow(_stmt, "capUnlock")
        val _columnIndexOfCapCancel: Int = getColumnIndexOrThrow(_stmt, "capCancel")
        val _columnIndexOfCapDelegate: Int = getColumnIndexOrThrow(_stmt, "capDelegate")
        val _columnIndexOfIsGrowth: Int = getColumnIndexOrThrow(_stmt, "isGrowth")
        val _columnIndexOfTypeReason: Int = getColumnIndexOrThrow(_stmt, "typeReason")
        val _columnIndexOfRecurrence: Int = getColumnIndexOrThrow(_stmt, "recurrence")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _result: QuestEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpType: QuestType
          _tmpType = __QuestType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpState: QuestState
          _tmpState = __QuestState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpRealm: Realm
          _tmpRealm = __Realm_stringToEnum(_stmt.getText(_columnIndexOfRealm))
          val _tmpSource: Source
          _tmpSource = __Source_stringToEnum(_stmt.getText(_columnIndexOfSource))
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpExternalUrl: String?
          if (_stmt.isNull(_columnIndexOfExternalUrl)) {
            _tmpExternalUrl = null
          } else {
            _tmpExternalUrl = _stmt.getText(_columnIndexOfExternalUrl)
          }
          val _tmpEstimateMin: Int?
          if (_stmt.isNull(_columnIndexOfEstimateMin)) {
            _tmpEstimateMin = null
          } else {
            _tmpEstimateMin = _stmt.getLong(_columnIndexOfEstimateMin).toInt()
          }
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          val _tmpAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllDay).toInt()
          _tmpAllDay = _tmp != 0
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpDeferredUntil: Long?
          if (_stmt.isNull(_columnIndexOfDeferredUntil)) {
            _tmpDeferredUntil = null
          } else {
            _tmpDeferredUntil = _stmt.getLong(_columnIndexOfDeferredUntil)
          }
          val _tmpStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmpStartedAt = null
          } else {
            _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpSeenAt: Long
          _tmpSeenAt = _stmt.getLong(_columnIndexOfSeenAt)
          val _tmpCapSwap: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfCapSwap)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCapSwap).toInt()
          }
          _tmpCapSwap = _tmp_1?.let { it != 0 }
          val _tmpCapDefer: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfCapDefer)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfCapDefer).toInt()
          }
          _tmpCapDefer = _tmp_2?.let { it != 0 }
          val _tmpCapDrop: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfCapDrop)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCapDrop).toInt()
          }
          _tmpCapDrop = _tmp_3?.let { it != 0 }
          val _tmpCapComplete: Boolean?
          val _tmp_4: Int?
          if (_stmt.isNull(_columnIndexOfCapComplete)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfCapComplete).toInt()
          }
          _tmpCapComplete = _tmp_4?.let { it != 0 }
          val _tmpCapLock: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfCapLock)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfCapLock).toInt()
          }
          _tmpCapLock = _tmp_5?.let { it != 0 }
          val _tmpCapUnlock: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfCapUnlock)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfCapUnlock).toInt()
          }
          _tmpCapUnlock = _tmp_6?.let { it != 0 }
          val _tmpCapCancel: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfCapCancel)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfCapCancel).toInt()
          }
          _tmpCapCancel = _tmp_7?.let { it != 0 }
          val _tmpCapDelegate: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfCapDelegate)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfCapDelegate).toInt()
          }
          _tmpCapDelegate = _tmp_8?.let { it != 0 }
          val _tmpIsGrowth: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsGrowth).toInt()
          _tmpIsGrowth = _tmp_9 != 0
          val _tmpTypeReason: String?
          if (_stmt.isNull(_columnIndexOfTypeReason)) {
            _tmpTypeReason = null
          } else {
            _tmpTypeReason = _stmt.getText(_columnIndexOfTypeReason)
          }
          val _tmpRecurrence: String?
          if (_stmt.isNull(_columnIndexOfRecurrence)) {
            _tmpRecurrence = null
          } else {
            _tmpRecurrence = _stmt.getText(_columnIndexOfRecurrence)
          }
          val _tmpArea: String?
          if (_stmt.isNull(_columnIndexOfArea)) {
            _tmpArea = null
          } else {
            _tmpArea = _stmt.getText(_columnIndexOfArea)
          }
          _result = QuestEntity(_tmpId,_tmpUid,_tmpTitle,_tmpType,_tmpState,_tmpRealm,_tmpSource,_tmpExternalId,_tmpExternalUrl,_tmpEstimateMin,_tmpDueAt,_tmpEndAt,_tmpAllDay,_tmpPriority,_tmpDeferredUntil,_tmpStartedAt,_tmpCreatedAt,_tmpDoneAt,_tmpNote,_tmpSeenAt,_tmpCapSwap,_tmpCapDefer,_tmpCapDrop,_tmpCapComplete,_tmpCapLock,_tmpCapUnlock,_tmpCapCancel,_tmpCapDelegate,_tmpIsGrowth,_tmpTypeReason,_tmpRecurrence,_tmpArea)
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
   * Finds a quest by the pair of source and externalId. The source is bound as its stored enum
   * name, so the same externalId under a different source does not match. Only the first matching
   * row is returned, and null when there is none.
   */
  public override suspend fun byExternal(source: Source, externalId: String): QuestEntity? {
    val _sql: String = "SELECT * FROM quests WHERE source = ? AND externalId = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, __Source_enumToString(source))
        // Parameters are numbered in the order their placeholders appear: 1 for source, 2 for
        // externalId.
        _argIndex = 2
        _stmt.bindText(_argIndex, externalId)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRealm: Int = getColumnIndexOrThrow(_stmt, "realm")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfExternalUrl: Int = getColumnIndexOrThrow(_stmt, "externalUrl")
        val _columnIndexOfEstimateMin: Int = getColumnIndexOrThrow(_stmt, "estimateMin")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfAllDay: Int = getColumnIndexOrThrow(_stmt, "allDay")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfDeferredUntil: Int = getColumnIndexOrThrow(_stmt, "deferredUntil")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSeenAt: Int = getColumnIndexOrThrow(_stmt, "seenAt")
        val _columnIndexOfCapSwap: Int = getColumnIndexOrThrow(_stmt, "capSwap")
        val _columnIndexOfCapDefer: Int = getColumnIndexOrThrow(_stmt, "capDefer")
        val _columnIndexOfCapDrop: Int = getColumnIndexOrThrow(_stmt, "capDrop")
        val _columnIndexOfCapComplete: Int = getColumnIndexOrThrow(_stmt, "capComplete")
        val _columnIndexOfCapLock: Int = getColumnIndexOrThrow(_stmt, "capLock")
        val _columnIndexOfCapUnlock: Int = getColumnIndexOrThrow(_stmt, "capUnlock")
        val _columnIndexOfCapCancel: Int = getColumnIndexOrThrow(_stmt, "capCancel")
        val _columnIndexOfCapDelegate: Int = getColumnIndexOrThrow(_stmt, "capDelegate")
        val _columnIndexOfIsGrowth: Int = getColumnIndexOrThrow(_stmt, "isGrowth")
        val _columnIndexOfTypeReason: Int = getColumnIndexOrThrow(_stmt, "typeReason")
        val _columnIndexOfRecurrence: Int = getColumnIndexOrThrow(_stmt, "recurrence")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _result: QuestEntity?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpType: QuestType
          _tmpType = __QuestType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpState: QuestState
          _tmpState = __QuestState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpRealm: Realm
          _tmpRealm = __Realm_stringToEnum(_stmt.getText(_columnIndexOfRealm))
          val _tmpSource: Source
          _tmpSource = __Source_stringToEnum(_stmt.getText(_columnIndexOfSource))
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpExternalUrl: String?
          if (_stmt.isNull(_columnIndexOfExternalUrl)) {
            _tmpExternalUrl = null
          } else {
            _tmpExternalUrl = _stmt.getText(_columnIndexOfExternalUrl)
          }
          val _tmpEstimateMin: Int?
          if (_stmt.isNull(_columnIndexOfEstimateMin)) {
            _tmpEstimateMin = null
          } else {
            _tmpEstimateMin = _stmt.getLong(_columnIndexOfEstimateMin).toInt()
          }
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          val _tmpAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllDay).toInt()
          _tmpAllDay = _tmp != 0
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpDeferredUntil: Long?
          if (_stmt.isNull(_columnIndexOfDeferredUntil)) {
            _tmpDeferredUntil = null
          } else {
            _tmpDeferredUntil = _stmt.getLong(_columnIndexOfDeferredUntil)
          }
          val _tmpStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmpStartedAt = null
          } else {
            _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpSeenAt: Long
          _tmpSeenAt = _stmt.getLong(_columnIndexOfSeenAt)
          val _tmpCapSwap: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfCapSwap)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCapSwap).toInt()
          }
          _tmpCapSwap = _tmp_1?.let { it != 0 }
          val _tmpCapDefer: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfCapDefer)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfCapDefer).toInt()
          }
          _tmpCapDefer = _tmp_2?.let { it != 0 }
          val _tmpCapDrop: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfCapDrop)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCapDrop).toInt()
          }
          _tmpCapDrop = _tmp_3?.let { it != 0 }
          val _tmpCapComplete: Boolean?
          val _tmp_4: Int?
          if (_stmt.isNull(_columnIndexOfCapComplete)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfCapComplete).toInt()
          }
          _tmpCapComplete = _tmp_4?.let { it != 0 }
          val _tmpCapLock: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfCapLock)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfCapLock).toInt()
          }
          _tmpCapLock = _tmp_5?.let { it != 0 }
          val _tmpCapUnlock: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfCapUnlock)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfCapUnlock).toInt()
          }
          _tmpCapUnlock = _tmp_6?.let { it != 0 }
          val _tmpCapCancel: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfCapCancel)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfCapCancel).toInt()
          }
          _tmpCapCancel = _tmp_7?.let { it != 0 }
          val _tmpCapDelegate: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfCapDelegate)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfCapDelegate).toInt()
          }
          _tmpCapDelegate = _tmp_8?.let { it != 0 }
          val _tmpIsGrowth: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsGrowth).toInt()
          _tmpIsGrowth = _tmp_9 != 0
          val _tmpTypeReason: String?
          if (_stmt.isNull(_columnIndexOfTypeReason)) {
            _tmpTypeReason = null
          } else {
            _tmpTypeReason = _stmt.getText(_columnIndexOfTypeReason)
          }
          val _tmpRecurrence: String?
          if (_stmt.isNull(_columnIndexOfRecurrence)) {
            _tmpRecurrence = null
          } else {
            _tmpRecurrence = _stmt.getText(_columnIndexOfRecurrence)
          }
          val _tmpArea: String?
          if (_stmt.isNull(_columnIndexOfArea)) {
            _tmpArea = null
          } else {
            _tmpArea = _stmt.getText(_columnIndexOfArea)
          }
          _result = QuestEntity(_tmpId,_tmpUid,_tmpTitle,_tmpType,_tmpState,_tmpRealm,_tmpSource,_tmpExternalId,_tmpExternalUrl,_tmpEstimateMin,_tmpDueAt,_tmpEndAt,_tmpAllDay,_tmpPriority,_tmpDeferredUntil,_tmpStartedAt,_tmpCreatedAt,_tmpDoneAt,_tmpNote,_tmpSeenAt,_tmpCapSwap,_tmpCapDefer,_tmpCapDrop,_tmpCapComplete,_tmpCapLock,_tmpCapUnlock,_tmpCapCancel,_tmpCapDelegate,_tmpIsGrowth,_tmpTypeReason,_tmpRecurrence,_tmpArea)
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
   * Returns every OPEN or ACTIVE quest of one source. DONE, DROPPED and CANCELLED rows and rows of
   * other sources are left out. There is no ORDER BY, so the order is unspecified, and no match
   * gives an empty list.
   */
  public override suspend fun openFrom(source: Source): List<QuestEntity> {
    val _sql: String = "SELECT * FROM quests WHERE source = ? AND state IN ('OPEN','ACTIVE')"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Only the source is bound. The state names are literals in the SQL and must equal what
        // __QuestState_enumToString writes.
        _stmt.bindText(_argIndex, __Source_enumToString(source))
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRealm: Int = getColumnIndexOrThrow(_stmt, "realm")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfExternalUrl: Int = getColumnIndexOrThrow(_stmt, "externalUrl")
        val _columnIndexOfEstimateMin: Int = getColumnIndexOrThrow(_stmt, "estimateMin")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfAllDay: Int = getColumnIndexOrThrow(_stmt, "allDay")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfDeferredUntil: Int = getColumnIndexOrThrow(_stmt, "deferredUntil")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSeenAt: Int = getColumnIndexOrThrow(_stmt, "seenAt")
        val _columnIndexOfCapSwap: Int = getColumnIndexOrThrow(_stmt, "capSwap")
        val _columnIndexOfCapDefer: Int = getColumnIndexOrThrow(_stmt, "capDefer")
        val _columnIndexOfCapDrop: Int = getColumnIndexOrThrow(_stmt, "capDrop")
        val _columnIndexOfCapComplete: Int = getColumnIndexOrThrow(_stmt, "capComplete")
        val _columnIndexOfCapLock: Int = getColumnIndexOrThrow(_stmt, "capLock")
        val _columnIndexOfCapUnlock: Int = getColumnIndexOrThrow(_stmt, "capUnlock")
        val _columnIndexOfCapCancel: Int = getColumnIndexOrThrow(_stmt, "capCancel")
        val _columnIndexOfCapDelegate: Int = getColumnIndexOrThrow(_stmt, "capDelegate")
        val _columnIndexOfIsGrowth: Int = getColumnIndexOrThrow(_stmt, "isGrowth")
        val _columnIndexOfTypeReason: Int = getColumnIndexOrThrow(_stmt, "typeReason")
        val _columnIndexOfRecurrence: Int = getColumnIndexOrThrow(_stmt, "recurrence")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _result: MutableList<QuestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuestEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpType: QuestType
          _tmpType = __QuestType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpState: QuestState
          _tmpState = __QuestState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpRealm: Realm
          _tmpRealm = __Realm_stringToEnum(_stmt.getText(_columnIndexOfRealm))
          val _tmpSource: Source
          _tmpSource = __Source_stringToEnum(_stmt.getText(_columnIndexOfSource))
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpExternalUrl: String?
          if (_stmt.isNull(_columnIndexOfExternalUrl)) {
            _tmpExternalUrl = null
          } else {
            _tmpExternalUrl = _stmt.getText(_columnIndexOfExternalUrl)
          }
          val _tmpEstimateMin: Int?
          if (_stmt.isNull(_columnIndexOfEstimateMin)) {
            _tmpEstimateMin = null
          } else {
            _tmpEstimateMin = _stmt.getLong(_columnIndexOfEstimateMin).toInt()
          }
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          val _tmpAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllDay).toInt()
          _tmpAllDay = _tmp != 0
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpDeferredUntil: Long?
          if (_stmt.isNull(_columnIndexOfDeferredUntil)) {
            _tmpDeferredUntil = null
          } else {
            _tmpDeferredUntil = _stmt.getLong(_columnIndexOfDeferredUntil)
          }
          val _tmpStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmpStartedAt = null
          } else {
            _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpSeenAt: Long
          _tmpSeenAt = _stmt.getLong(_columnIndexOfSeenAt)
          val _tmpCapSwap: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfCapSwap)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCapSwap).toInt()
          }
          _tmpCapSwap = _tmp_1?.let { it != 0 }
          val _tmpCapDefer: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfCapDefer)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfCapDefer).toInt()
          }
          _tmpCapDefer = _tmp_2?.let { it != 0 }
          val _tmpCapDrop: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfCapDrop)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCapDrop).toInt()
          }
          _tmpCapDrop = _tmp_3?.let { it != 0 }
          val _tmpCapComplete: Boolean?
          val _tmp_4: Int?
          if (_stmt.isNull(_columnIndexOfCapComplete)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfCapComplete).toInt()
          }
          _tmpCapComplete = _tmp_4?.let { it != 0 }
          val _tmpCapLock: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfCapLock)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfCapLock).toInt()
          }
          _tmpCapLock = _tmp_5?.let { it != 0 }
          val _tmpCapUnlock: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfCapUnlock)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfCapUnlock).toInt()
          }
          _tmpCapUnlock = _tmp_6?.let { it != 0 }
          val _tmpCapCancel: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfCapCancel)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfCapCancel).toInt()
          }
          _tmpCapCancel = _tmp_7?.let { it != 0 }
          val _tmpCapDelegate: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfCapDelegate)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfCapDelegate).toInt()
          }
          _tmpCapDelegate = _tmp_8?.let { it != 0 }
          val _tmpIsGrowth: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsGrowth).toInt()
          _tmpIsGrowth = _tmp_9 != 0
          val _tmpTypeReason: String?
          if (_stmt.isNull(_columnIndexOfTypeReason)) {
            _tmpTypeReason = null
          } else {
            _tmpTypeReason = _stmt.getText(_columnIndexOfTypeReason)
          }
          val _tmpRecurrence: String?
          if (_stmt.isNull(_columnIndexOfRecurrence)) {
            _tmpRecurrence = null
          } else {
            _tmpRecurrence = _stmt.getText(_columnIndexOfRecurrence)
          }
          val _tmpArea: String?
          if (_stmt.isNull(_columnIndexOfArea)) {
            _tmpArea = null
          } else {
            _tmpArea = _stmt.getText(_columnIndexOfArea)
          }
          _item = QuestEntity(_tmpId,_tmpUid,_tmpTitle,_tmpType,_tmpState,_tmpRealm,_tmpSource,_tmpExternalId,_tmpExternalUrl,_tmpEstimateMin,_tmpDueAt,_tmpEndAt,_tmpAllDay,_tmpPriority,_tmpDeferredUntil,_tmpStartedAt,_tmpCreatedAt,_tmpDoneAt,_tmpNote,_tmpSeenAt,_tmpCapSwap,_tmpCapDefer,_tmpCapDrop,_tmpCapComplete,_tmpCapLock,_tmpCapUnlock,_tmpCapCancel,_tmpCapDelegate,_tmpIsGrowth,_tmpTypeReason,_tmpRecurrence,_tmpArea)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns every quest whose externalUrl equals url exactly. A list is returned because nothing
   * here limits a url to one row. Rows with a NULL externalUrl never match, and the comparison is
   * on the full text, so two different spellings of one address are different keys.
   */
  public override suspend fun byExternalUrl(url: String): List<QuestEntity> {
    val _sql: String = "SELECT * FROM quests WHERE externalUrl = ?"
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, url)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfUid: Int = getColumnIndexOrThrow(_stmt, "uid")
        val _columnIndexOfTitle: Int = getColumnIndexOrThrow(_stmt, "title")
        val _columnIndexOfType: Int = getColumnIndexOrThrow(_stmt, "type")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfRealm: Int = getColumnIndexOrThrow(_stmt, "realm")
        val _columnIndexOfSource: Int = getColumnIndexOrThrow(_stmt, "source")
        val _columnIndexOfExternalId: Int = getColumnIndexOrThrow(_stmt, "externalId")
        val _columnIndexOfExternalUrl: Int = getColumnIndexOrThrow(_stmt, "externalUrl")
        val _columnIndexOfEstimateMin: Int = getColumnIndexOrThrow(_stmt, "estimateMin")
        val _columnIndexOfDueAt: Int = getColumnIndexOrThrow(_stmt, "dueAt")
        val _columnIndexOfEndAt: Int = getColumnIndexOrThrow(_stmt, "endAt")
        val _columnIndexOfAllDay: Int = getColumnIndexOrThrow(_stmt, "allDay")
        val _columnIndexOfPriority: Int = getColumnIndexOrThrow(_stmt, "priority")
        val _columnIndexOfDeferredUntil: Int = getColumnIndexOrThrow(_stmt, "deferredUntil")
        val _columnIndexOfStartedAt: Int = getColumnIndexOrThrow(_stmt, "startedAt")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfDoneAt: Int = getColumnIndexOrThrow(_stmt, "doneAt")
        val _columnIndexOfNote: Int = getColumnIndexOrThrow(_stmt, "note")
        val _columnIndexOfSeenAt: Int = getColumnIndexOrThrow(_stmt, "seenAt")
        val _columnIndexOfCapSwap: Int = getColumnIndexOrThrow(_stmt, "capSwap")
        val _columnIndexOfCapDefer: Int = getColumnIndexOrThrow(_stmt, "capDefer")
        val _columnIndexOfCapDrop: Int = getColumnIndexOrThrow(_stmt, "capDrop")
        val _columnIndexOfCapComplete: Int = getColumnIndexOrThrow(_stmt, "capComplete")
        val _columnIndexOfCapLock: Int = getColumnIndexOrThrow(_stmt, "capLock")
        val _columnIndexOfCapUnlock: Int = getColumnIndexOrThrow(_stmt, "capUnlock")
        val _columnIndexOfCapCancel: Int = getColumnIndexOrThrow(_stmt, "capCancel")
        val _columnIndexOfCapDelegate: Int = getColumnIndexOrThrow(_stmt, "capDelegate")
        val _columnIndexOfIsGrowth: Int = getColumnIndexOrThrow(_stmt, "isGrowth")
        val _columnIndexOfTypeReason: Int = getColumnIndexOrThrow(_stmt, "typeReason")
        val _columnIndexOfRecurrence: Int = getColumnIndexOrThrow(_stmt, "recurrence")
        val _columnIndexOfArea: Int = getColumnIndexOrThrow(_stmt, "area")
        val _result: MutableList<QuestEntity> = mutableListOf()
        while (_stmt.step()) {
          val _item: QuestEntity
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpUid: String
          _tmpUid = _stmt.getText(_columnIndexOfUid)
          val _tmpTitle: String
          _tmpTitle = _stmt.getText(_columnIndexOfTitle)
          val _tmpType: QuestType
          _tmpType = __QuestType_stringToEnum(_stmt.getText(_columnIndexOfType))
          val _tmpState: QuestState
          _tmpState = __QuestState_stringToEnum(_stmt.getText(_columnIndexOfState))
          val _tmpRealm: Realm
          _tmpRealm = __Realm_stringToEnum(_stmt.getText(_columnIndexOfRealm))
          val _tmpSource: Source
          _tmpSource = __Source_stringToEnum(_stmt.getText(_columnIndexOfSource))
          val _tmpExternalId: String?
          if (_stmt.isNull(_columnIndexOfExternalId)) {
            _tmpExternalId = null
          } else {
            _tmpExternalId = _stmt.getText(_columnIndexOfExternalId)
          }
          val _tmpExternalUrl: String?
          if (_stmt.isNull(_columnIndexOfExternalUrl)) {
            _tmpExternalUrl = null
          } else {
            _tmpExternalUrl = _stmt.getText(_columnIndexOfExternalUrl)
          }
          val _tmpEstimateMin: Int?
          if (_stmt.isNull(_columnIndexOfEstimateMin)) {
            _tmpEstimateMin = null
          } else {
            _tmpEstimateMin = _stmt.getLong(_columnIndexOfEstimateMin).toInt()
          }
          val _tmpDueAt: Long?
          if (_stmt.isNull(_columnIndexOfDueAt)) {
            _tmpDueAt = null
          } else {
            _tmpDueAt = _stmt.getLong(_columnIndexOfDueAt)
          }
          val _tmpEndAt: Long?
          if (_stmt.isNull(_columnIndexOfEndAt)) {
            _tmpEndAt = null
          } else {
            _tmpEndAt = _stmt.getLong(_columnIndexOfEndAt)
          }
          val _tmpAllDay: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfAllDay).toInt()
          _tmpAllDay = _tmp != 0
          val _tmpPriority: Int
          _tmpPriority = _stmt.getLong(_columnIndexOfPriority).toInt()
          val _tmpDeferredUntil: Long?
          if (_stmt.isNull(_columnIndexOfDeferredUntil)) {
            _tmpDeferredUntil = null
          } else {
            _tmpDeferredUntil = _stmt.getLong(_columnIndexOfDeferredUntil)
          }
          val _tmpStartedAt: Long?
          if (_stmt.isNull(_columnIndexOfStartedAt)) {
            _tmpStartedAt = null
          } else {
            _tmpStartedAt = _stmt.getLong(_columnIndexOfStartedAt)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpDoneAt: Long?
          if (_stmt.isNull(_columnIndexOfDoneAt)) {
            _tmpDoneAt = null
          } else {
            _tmpDoneAt = _stmt.getLong(_columnIndexOfDoneAt)
          }
          val _tmpNote: String?
          if (_stmt.isNull(_columnIndexOfNote)) {
            _tmpNote = null
          } else {
            _tmpNote = _stmt.getText(_columnIndexOfNote)
          }
          val _tmpSeenAt: Long
          _tmpSeenAt = _stmt.getLong(_columnIndexOfSeenAt)
          val _tmpCapSwap: Boolean?
          val _tmp_1: Int?
          if (_stmt.isNull(_columnIndexOfCapSwap)) {
            _tmp_1 = null
          } else {
            _tmp_1 = _stmt.getLong(_columnIndexOfCapSwap).toInt()
          }
          _tmpCapSwap = _tmp_1?.let { it != 0 }
          val _tmpCapDefer: Boolean?
          val _tmp_2: Int?
          if (_stmt.isNull(_columnIndexOfCapDefer)) {
            _tmp_2 = null
          } else {
            _tmp_2 = _stmt.getLong(_columnIndexOfCapDefer).toInt()
          }
          _tmpCapDefer = _tmp_2?.let { it != 0 }
          val _tmpCapDrop: Boolean?
          val _tmp_3: Int?
          if (_stmt.isNull(_columnIndexOfCapDrop)) {
            _tmp_3 = null
          } else {
            _tmp_3 = _stmt.getLong(_columnIndexOfCapDrop).toInt()
          }
          _tmpCapDrop = _tmp_3?.let { it != 0 }
          val _tmpCapComplete: Boolean?
          val _tmp_4: Int?
          if (_stmt.isNull(_columnIndexOfCapComplete)) {
            _tmp_4 = null
          } else {
            _tmp_4 = _stmt.getLong(_columnIndexOfCapComplete).toInt()
          }
          _tmpCapComplete = _tmp_4?.let { it != 0 }
          val _tmpCapLock: Boolean?
          val _tmp_5: Int?
          if (_stmt.isNull(_columnIndexOfCapLock)) {
            _tmp_5 = null
          } else {
            _tmp_5 = _stmt.getLong(_columnIndexOfCapLock).toInt()
          }
          _tmpCapLock = _tmp_5?.let { it != 0 }
          val _tmpCapUnlock: Boolean?
          val _tmp_6: Int?
          if (_stmt.isNull(_columnIndexOfCapUnlock)) {
            _tmp_6 = null
          } else {
            _tmp_6 = _stmt.getLong(_columnIndexOfCapUnlock).toInt()
          }
          _tmpCapUnlock = _tmp_6?.let { it != 0 }
          val _tmpCapCancel: Boolean?
          val _tmp_7: Int?
          if (_stmt.isNull(_columnIndexOfCapCancel)) {
            _tmp_7 = null
          } else {
            _tmp_7 = _stmt.getLong(_columnIndexOfCapCancel).toInt()
          }
          _tmpCapCancel = _tmp_7?.let { it != 0 }
          val _tmpCapDelegate: Boolean?
          val _tmp_8: Int?
          if (_stmt.isNull(_columnIndexOfCapDelegate)) {
            _tmp_8 = null
          } else {
            _tmp_8 = _stmt.getLong(_columnIndexOfCapDelegate).toInt()
          }
          _tmpCapDelegate = _tmp_8?.let { it != 0 }
          val _tmpIsGrowth: Boolean
          val _tmp_9: Int
          _tmp_9 = _stmt.getLong(_columnIndexOfIsGrowth).toInt()
          _tmpIsGrowth = _tmp_9 != 0
          val _tmpTypeReason: String?
          if (_stmt.isNull(_columnIndexOfTypeReason)) {
            _tmpTypeReason = null
          } else {
            _tmpTypeReason = _stmt.getText(_columnIndexOfTypeReason)
          }
          val _tmpRecurrence: String?
          if (_stmt.isNull(_columnIndexOfRecurrence)) {
            _tmpRecurrence = null
          } else {
            _tmpRecurrence = _stmt.getText(_columnIndexOfRecurrence)
          }
          val _tmpArea: String?
          if (_stmt.isNull(_columnIndexOfArea)) {
            _tmpArea = null
          } else {
            _tmpArea = _stmt.getText(_columnIndexOfArea)
          }
          _item = QuestEntity(_tmpId,_tmpUid,_tmpTitle,_tmpType,_tmpState,_tmpRealm,_tmpSource,_tmpExternalId,_tmpExternalUrl,_tmpEstimateMin,_tmpDueAt,_tmpEndAt,_tmpAllDay,_tmpPriority,_tmpDeferredUntil,_tmpStartedAt,_tmpCreatedAt,_tmpDoneAt,_tmpNote,_tmpSeenAt,_tmpCapSwap,_tmpCapDefer,_tmpCapDrop,_tmpCapComplete,_tmpCapLock,_tmpCapUnlock,_tmpCapCancel,_tmpCapDelegate,_tmpIsGrowth,_tmpTypeReason,_tmpRecurrence,_tmpArea)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes by uid in a write transaction. A uid that matches no row deletes nothing and raises no
   * error. The number of deleted rows is not returned, so a caller cannot tell a hit from a miss.
   */
  public override suspend fun delete(uid: String): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM quests WHERE uid = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindText(_argIndex, uid)
      // A single step() executes the DELETE. Preparing and binding alone change nothing in the
      // table.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes WELTETEC-sourced quests last seen before the cutoff, except those whose uid is listed in
   * keep. The delete runs in a write transaction, so a failure leaves the table unchanged.
   */
  public override suspend fun pruneServer(before: Long, keep: List<String>): Unit =
      performSuspending(db, false, true) { _connection ->
    val _stringBuilder: StringBuilder = StringBuilder()
    // The literal 'WELTETEC' must equal the text __Source_enumToString writes for Source.WELTETEC. If
    // the two drifted apart, this delete would match no rows and fail silently. Only rows from
    // that one source are pruned here; rows from every other source are never touched.
    _stringBuilder.append("DELETE FROM quests WHERE source = 'WELTETEC' AND seenAt < ")
    // The cutoff stays a placeholder, and only the number of keep placeholders changes the SQL
    // text. The statement is therefore rebuilt and prepared again on every call to fit keep's
    // size.
    _stringBuilder.append("?")
    _stringBuilder.append(" AND uid NOT IN (")
    // _inputSize sets how many placeholders are written, and the bind loop below must bind exactly
    // that many values after the cutoff.
    val _inputSize: Int = keep.size
    // appendPlaceholders adds one comma-separated "?" per keep entry. Example: before = 1000 and
    // keep = ["a", "b"] give "... seenAt < ? AND uid NOT IN (?,?)", bound as 1000, "a", "b". With
    // an empty keep list the clause becomes "NOT IN ()", which SQLite treats as true for every
    // row. In that case every WELTETEC row seen before the cutoff is deleted. Each entry costs one
    // bound parameter. A keep list longer than SQLite's host-parameter limit makes prepare throw,
    // and nothing is deleted.
    appendPlaceholders(_stringBuilder, _inputSize)
    // This closes the NOT IN list. The finished statement has 1 + keep.size placeholders in total.
    _stringBuilder.append(")")
    val _sql: String = _stringBuilder.toString()
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // The numbering follows the placeholder order in the built SQL: the cutoff is parameter 1,
      // and the keep entries fill 2 through keep.size + 1.
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, before)
      _argIndex = 2
      // Entries are bound in list order. A uid that appears twice in keep uses one extra parameter
      // and has the same effect as listing it once.
      for (_item: String in keep) {
        _stmt.bindText(_argIndex, _item)
        _argIndex++
      }
      // One step() executes the DELETE. The number of removed rows is not reported back to the
      // caller.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * The when is exhaustive over the enum with no else branch, so adding a QuestType constant stops
   * compiling until it gets a stored name here. The matching stringToEnum helper needs the same
   * name added by hand, because its else branch compiles either way.
   */
  private fun __QuestType_enumToString(_value: QuestType): String = when (_value) {
    QuestType.FIXED -> "FIXED"
    QuestType.DEADLINE -> "DEADLINE"
    QuestType.FLEXIBLE -> "FLEXIBLE"
    QuestType.OPTIONAL -> "OPTIONAL"
    QuestType.WAITING -> "WAITING"
  }

  /**
   * These names are what the 'OPEN' and 'ACTIVE' literals in observeRelevant, relevant and
   * openFrom compare with. Changing the text for either constant would make those queries miss
   * rows.
   */
  private fun __QuestState_enumToString(_value: QuestState): String = when (_value) {
    QuestState.OPEN -> "OPEN"
    QuestState.ACTIVE -> "ACTIVE"
    QuestState.DONE -> "DONE"
    QuestState.DROPPED -> "DROPPED"
    QuestState.CANCELLED -> "CANCELLED"
  }

  /**
   * Changing a string here changes what new rows store but leaves existing rows as they are. Those
   * rows would then fail to parse on read unless __Realm_stringToEnum still accepts the old text.
   */
  private fun __Realm_enumToString(_value: Realm): String = when (_value) {
    Realm.WORK -> "WORK"
    Realm.WEB -> "WEB"
    Realm.TRADE -> "TRADE"
    Realm.HOME -> "HOME"
    Realm.FAMILY -> "FAMILY"
    Realm.HEALTH -> "HEALTH"
    Realm.GAMING -> "GAMING"
    Realm.PERSONAL -> "PERSONAL"
  }

  /**
   * pruneServer compares source against the literal 'WELTETEC', so that string must stay as it is
   * here.
   */
  private fun __Source_enumToString(_value: Source): String = when (_value) {
    Source.MANUAL -> "MANUAL"
    Source.TODOIST -> "TODOIST"
    Source.LEANTIME -> "LEANTIME"
    Source.CALENDAR -> "CALENDAR"
    Source.LUNETA -> "LUNETA"
    Source.WELTETEC -> "WELTETEC"
    Source.VIKUNJA -> "VIKUNJA"
  }

  /**
   * Reverses __QuestType_enumToString. The branch order differs from the enum order but has no
   * effect, because each text matches only one branch. Any other text throws, including a
   * different letter case such as 'fixed'.
   */
  private fun __QuestType_stringToEnum(_value: String): QuestType = when (_value) {
    "FLEXIBLE" -> QuestType.FLEXIBLE
    "FIXED" -> QuestType.FIXED
    "OPTIONAL" -> QuestType.OPTIONAL
    "DEADLINE" -> QuestType.DEADLINE
    "WAITING" -> QuestType.WAITING
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * This reverses __QuestState_enumToString. Any stored text other than these five names throws
   * when a row is read.
   */
  private fun __QuestState_stringToEnum(_value: String): QuestState = when (_value) {
    "DROPPED" -> QuestState.DROPPED
    "DONE" -> QuestState.DONE
    "OPEN" -> QuestState.OPEN
    "ACTIVE" -> QuestState.ACTIVE
    "CANCELLED" -> QuestState.CANCELLED
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Parsing uses an exact, case-sensitive string match. If any row held 'work' instead of 'WORK',
   * the whole read that reached it would throw instead of skipping that row.
   */
  private fun __Realm_stringToEnum(_value: String): Realm = when (_value) {
    "WEB" -> Realm.WEB
    "HOME" -> Realm.HOME
    "WORK" -> Realm.WORK
    "TRADE" -> Realm.TRADE
    "PERSONAL" -> Realm.PERSONAL
    "FAMILY" -> Realm.FAMILY
    "GAMING" -> Realm.GAMING
    "HEALTH" -> Realm.HEALTH
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * Used on every row read and never for binding. An unknown source name in any one row makes that
   * whole query throw, so one unreadable row prevents the other rows of the same call from being
   * returned.
   */
  private fun __Source_stringToEnum(_value: String): Source = when (_value) {
    "LUNETA" -> Source.LUNETA
    "MANUAL" -> Source.MANUAL
    "LEANTIME" -> Source.LEANTIME
    "TODOIST" -> Source.TODOIST
    "WELTETEC" -> Source.WELTETEC
    "CALENDAR" -> Source.CALENDAR
    "VIKUNJA" -> Source.VIKUNJA
    else -> throw IllegalArgumentException("Can't convert value to enum, unknown value: " + _value)
  }

  /**
   * getRequiredConverters returns an empty list. Every enum, Boolean and Int conversion in this
   * class is done inline by the private helpers above, not by a converter class.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
