/*
 * Drives the locally controlled player character: it turns key and pointer input into stepwise
 * moves, path-following walks, target choice and skill casts, then advances all of them once per
 * frame in update. actionState together with subState picks the per-frame branch, and subMode
 * separately tracks searching (0), attacking (1) or counter-attacking (2). Every position change
 * goes through moveTo, which recentres the map and refreshes entities, and through recordMove,
 * which buffers samples that sendMove reports to the server at most about every 500 ms. Casting
 * runs through setState(2) and startCast, which send attack packets and pass effects on to
 * castSkill. The class also draws the route markers, the ground marker and three progress bars
 * over the character.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import ixvobex.GameCanvas;
import ixvobex.PacketSender;
import ixvobex.UiManager;

// 玩家角色。
public final class PlayerInfo extends BattleUnit {
	/**
	 * Set to 0 by walkTo and by target cycling with key 11, and to 1 by autoWalkTo and by
	 * direction keys in search mode; only 1 lets update's search loop pick targets by itself.
	 */
	private int autoMode = 1;	// 1：自动搜索附近的目标。
	/**
	 * Static and shared; onAttributePacket sets it from level2 through FixedPoint.fromThousandths.
	 * idleTime must pass it before another plain attack is sent.
	 */
	public static int tickThreshold = 0;
	/**
	 * Counts up in state 7; at 0x200 (512) update returns to state 1, and drawReadingBar maps
	 * 0..512 onto a 39 pixel bar.
	 */
	private int progress = 0;	// 读条进度。
	/**
	 * Filled from the target only when updatePathMove reaches an entity whose interaction type is
	 * 2.
	 */
	public String targetName;
	public int targetId;
	public int targetLevel;
	// 点击地面时的标记位置。
	private int tileX;
	/**
	 * World coordinates from GameMap.toWorldX/Y of the last tap on empty ground; draw shows them
	 * only while showMarker is set and actionState is 0.
	 */
	private int tileY;
	// 技能79的施放位置。
	private int castX = 0;
	/**
	 * Stored by startCast when effect.count is 0x4f; update case 52 casts at this saved point
	 * instead of the target's current position.
	 */
	private int castY = 0;
	private SpriteImage pathStartImage = null;	// 路点贴图。
	private SpriteImage pathEndImage = null;
	/**
	 * Route that is only displayed, built by findPath(v, false); the inherited path field holds
	 * the route actually walked.
	 */
	private Vector path2 = null;	// 显示的行走路线。
	/**
	 * While true, draw renders path2. hidePath, or arriving within 32 of the last node, sets it
	 * false; the next draw then empties path2 and sets it back to true.
	 */
	private boolean pathHidden = true;
	/**
	 * -1 forces moveInDirection to call updateAnimation on the next step, even when the facing is
	 * unchanged.
	 */
	private int lastDirection = -1;
	/**
	 * Both ranges come from player.properties in setRole, shifted by << 4 << 8 into the scale that
	 * distanceTo results are compared in.
	 */
	private int attackRange = 0;
	public int chaseRange = 0;
	/**
	 * selectTarget and clearTarget call setEditing(true/false) on it, so it should only be
	 * replaced through those methods.
	 */
	public Element target = null;
	/**
	 * Remembers the last selected entity of type 3; clearTarget leaves it unchanged.
	 */
	public Element bossTarget = null;
	/**
	 * While non-null, update's auto search is skipped; setSubMode(1) and handleModeKey fill it
	 * from target.
	 */
	private Element pendingTarget = null;	// 等待目标。
	/**
	 * Accumulates elapsed time; the auto search scans the map once it reaches 0x80 (128).
	 */
	private int aiTimer = 0;
	public int level2;
	public int maxMp;
	public int exp;
	public int currency;
	public int guildId;	// 0：未加入公会。
	public int guildPosition = -1;	// 公会职位，-1：未加入，2以下可邀请入会。
	public int vipStatus;
	/**
	 * Idle emote timer: pendingWaitTime counts up in subState 11 until it passes nextIdleTicks.
	 */
	private int pendingWaitTime = 0;
	private int nextIdleTicks = 0;
	/**
	 * Only ever changed through setSubMode, which also resets the fields that belong to each mode.
	 */
	private int subMode = 0;
	/**
	 * Time since the last attack, reset on every attack; compared with tickThreshold before a
	 * plain attack.
	 */
	private int idleTime = 0;
	/**
	 * Counter-attack timer; above 0x1400 (5120) update falls back to search mode, and onAttacked
	 * resets it when the current target hits again.
	 */
	private int cooldown = 0;
	/**
	 * 5001 is the id used throughout for the plain attack, and it is restored after each special
	 * cast.
	 */
	private int skillId = 0;
	public int stepCount = 0;
	/**
	 * Time spent in subState 52, clamped to 0..maxCharge; drawCastBar shows it once it passes
	 * chargeThreshold.
	 */
	private int hitCount = 0;
	/**
	 * Static and overwritten by startCast for each special skill (fromThousandths(0x708) or
	 * fromThousandths(500)).
	 */
	private static int maxCharge = 2048;
	/**
	 * A separate field from super.flags, which is the one checkSkill tests.
	 */
	public int flags = 0;
	public boolean targetLocked = false;
	/**
	 * Started by startChargeBar and stopped by cancelChargeBar or by drawChargeBar once full;
	 * while it runs the idle emote timer is paused.
	 */
	private Stopwatch chargeBar = new Stopwatch();
	private int chargeMax = 1000;
	/**
	 * Gates the location and route-arrival checks at the end of update to once per 0x3e8 (1000)
	 * ms.
	 */
	private Stopwatch sampleTimer = new Stopwatch();	// 取样时间。
	private TopList targetList = new TopList(false, this);
	// 以下为行为记录器，在一定的时机记录角色的行为。
	private byte recordCount = 0;
	/**
	 * Holds triples of direction, x and y; sendMove reads only indices 1 and 2, the x and y of the
	 * first triple, and then resets recordCount.
	 */
	private short[] recordBuffer = new short[3];
	/**
	 * The last three fields are the last reported state and position; update and onCommand compare
	 * against them to decide whether a new sample is needed.
	 */
	private long lastRecordTime = 0L;
	/**
	 * Timer for state 6; once above 1280 update returns to state 1.
	 */
	private int damageAccum = 0;
	private int lastX = -1;
	private int lastY = -1;
	private int lastState = -1;
	/**
	 * Screen rectangle x, y, width, height of the last tap: the picked entity's bounds, or a 5 by
	 * 5 box at the tap point.
	 */
	private int[] hitBox = new int[4];
	private boolean showMarker = false;
	private int prevState = -1;
	/**
	 * prevState, prevAction and savedSlot are saved by startCast so that subState 54 can resume
	 * what was running before.
	 */
	private int prevAction = -1;
	private int savedSlot = -1;
	/**
	 * A skill that failed checkSkill; castQueued retries it when a cast ends or on the next
	 * attack-mode update.
	 */
	private int queuedSkill = -1;	// 缓存技能。
	/**
	 * Destination for updatePathMove, in both the walk substate 102 and the approach substate 51.
	 */
	private Vec2 moveTarget = new Vec2();
	/**
	 * Scaled copy of the position; the location text is rebuilt only when this copy changes.
	 */
	private Vec2 mapCursor = new Vec2(0, 0);
	private StringBuffer nameBuilder = new StringBuffer();
	/**
	 * Static, so player.properties is read once and then shared by every instance.
	 */
	private static PropertyTable propertiesCache = null;
	private SpriteImage teleportEffect = null;
	private SpriteImage chargeEffect = null;
	/**
	 * drawCastBar stays hidden until hitCount passes this.
	 */
	private static final int chargeThreshold = FixedPoint.fromThousandths(1500);
	public String locationText = "皮斯村(0，0)";	// 位置。

	// 构造方法。
	public PlayerInfo(int playerId, int px, int py, String controller) {
		// entityType 0 matches no case in interactionType, so another player instance holding this
		// one as target gives interaction 0.
		super(px, py, controller);
		new Hashtable(15);
		new Vector();
		pathStartImage = SpriteImage.acquire("common/pathPoint1");
		pathEndImage = SpriteImage.acquire("common/pathPoint2");
		// Initial capacity 6, growing by 6.
		path2 = new Vector(0x6, 0x6);
		entityType = 0;
		owner = new Stats();
	}

	public final void onMovePacket(PacketReader reader) {
		// Only prints a warning; the player's own position comes from onPositionPacket,
		// resetPosition and local movement instead.
		System.out.println("错误：主角不应该收到移动包！！！！！");
	}

	public final void init(String playerName, int level, int px, int py, int direction, int hp, int mp, int maxHp, int maxMp) {
		label = playerName;
		this.level = level;
		WarningLog.check(this.level > 0, "等级不可能小于等于0！");
		setDirection(direction);
		this.hp = hp;
		this.mp = mp;
		this.maxHp = maxHp;
		this.maxMp = maxMp;
		position.set(px, py);
		// + binds tighter than <<, so a draw of 2 from Util.nextRandomBounded(4) gives (2 + 5) <<
		// 8 = 1792.
		nextIdleTicks = Util.nextRandomBounded(4) + 5 << 8;
		teleportEffect = SpriteImage.acquire("uires/duqu00");
		chargeEffect = SpriteImage.acquire("uires/duqu200");
	}

	public final void placePet() {
		if(mountEffect!=null) {
			// Registers the mount effect, puts it right after the player in the map's order, then
			// moves it 0x18 (24) to the left of the player at the player's move speed.
			EntityManager.getInstance().addObject(mountEffect);
			mountEffect.position.set(position);
			GameMap.getInstance();
			GameMap.insertAfter(mountEffect, this);
			mountEffect.moveTo((short)(mountEffect.position.x.toInt()-(0x18)),
					(short)mountEffect.position.y.toInt(), (short) moveSpeed);
		}
	}

	public final void setRole(int profession, int variant, int style) {
		initFromSpawn(profession, variant, style);
		int mapType;
		// Ranges are not loaded on screens of type 11 or 6, so attackRange and chaseRange keep
		// their previous values there.
		if((mapType=UiManager.getInstance().getCurrentScreen().getType()) != 11 && mapType != 6) {
			if(propertiesCache==null) {
				try {
					(propertiesCache = new PropertyTable()).load(getClass().getResourceAsStream("/player.properties"));
				} catch (IOException e)
				{
					e.printStackTrace();
					System.out.println("Exception: file not found:loading_tips.properties");
				}
			}
			// The entry for a profession is a comma-separated list; the first two numbers become
			// attackRange and chaseRange.
			String configuration=propertiesCache.getProperty("player_0"+profession);
			String[] nums = Util.splitString(configuration,',');
			// For an entry "3,5" this gives attackRange 3 << 12 = 12288 and chaseRange 5 << 12 =
			// 20480.
			attackRange = Integer.parseInt(nums[0]) << 4 << 8;
			chaseRange = Integer.parseInt(nums[1]) << 4 << 8;
		}
	}

	public final void resetTargetList(boolean clear) {
		// Replaces the list with a new TopList built with true, whereas the field starts with one
		// built with false.
		targetList = new TopList(true, this);
	}

	// 检查偏移后的位置四个角是否都可通行。
	private static boolean isPassable(Element p, int dx, int dy) {
		int x = p.position.x.raw + dx;
		int y = p.position.y.raw + dy;
		// Raw coordinates carry 8 extra bits, so >> 8 gives the int position, and each of the four
		// offsetX/offsetY corner offsets is probed from it.
		int tx = x >> 8;
		int ty = y >> 8;
		GameMap map = GameMap.getInstance();
		for (int d = 0; d < 0x4; d++) {
			if(map.isBlockedAt(tx + offsetX[d], ty + offsetY[d])) {
				return false;
			}
		}
		return true;
	}

	private void recordMove(boolean force) {
		// In forced mode the sample is taken and sent at once; otherwise only when at least 500 ms
		// have passed and the position differs from the last sample.
		long now = System.currentTimeMillis();
		if(force) {
			recordBuffer[0x3*recordCount] = (short) direction;
			recordBuffer[0x3*recordCount + 1] = (short) position.x.toInt();
			recordBuffer[0x3*recordCount + 2] = (short) position.y.toInt();
			recordCount++;
			lastState = actionState;
			lastX = position.x.toInt();
			lastY = position.y.toInt();
			lastRecordTime = now;
			sendMove();
			return;
		}
		// 0x1f4 is 500 ms.
		if(now - lastRecordTime >= 0x1f4L && !position.isAt(lastX, lastY)) {
			recordBuffer[0x3*recordCount] = (short)direction;
			recordBuffer[0x3*recordCount + 1] = (short) position.x.toInt();
			recordBuffer[0x3*recordCount + 2] = (short) position.y.toInt();
			recordCount++;
			lastState = actionState;
			lastX = position.x.toInt();
			lastY = position.y.toInt();
			lastRecordTime = now;
			// Only the first buffered sample is sent here; later samples are flushed from update
			// at the 500 ms mark.
			if(recordCount == 1) {
				sendMove();
			}
		}
	}

	private void sendMove() {
		PacketWriter writer = new PacketWriter();
		// Sends command 0x7e4 with the player id, 1 if not in state 0 (else 0), then the first
		// sample's x and y divided by 16; x 200 is sent as 12.
		writer.setCommand(0x7e4);
		writer.writeInt(attributes);
		if(actionState != 0) {
			writer.writeShort(0x1);
		} else {
			writer.writeShort(0);
		}
		writer.writeShort(recordBuffer[0x1] / 16);
		writer.writeShort(recordBuffer[0x2] / 16);
		writer.send(GameCanvas.connection);
		recordCount = 0;
	}

	public final void draw(Graphics g) {
		if(path2!=null) {
			// An empty route draws nothing, a route marked done is cleared, and otherwise the
			// route is drawn.
			if(path2.isEmpty()) {
				;
			} else 
			if(!pathHidden){
				path2.removeAllElements();
				System.gc();
				pathHidden = true;
			} else {
				GameMap map=GameMap.getInstance();
				int cameraX = map.cameraX, cameraY = map.cameraY;
				// Draws every second node from index 1 with the start image, then always draws the
				// last node with the end image.
				for (int i = 1; i < path2.size(); i += 2) {
					PathNode node = (PathNode) path2.elementAt(i);
					pathStartImage.drawAt(g, (node.x - cameraX)*GameConfig.scale, (node.y - cameraY)*GameConfig.scale);
				}
				PathNode node = (PathNode) path2.elementAt(path2.size() - 1);
				pathEndImage.drawAt(g, ((node.x - cameraX)*GameConfig.scale), ((node.y - cameraY)*GameConfig.scale));
			}
		}
		// The ground marker exists only while walking; entering any other state clears it for
		// good.
		if(actionState!= 0) {
				showMarker = false;
		} else 
		if(showMarker) {
			GameCanvas.getInstance().marker.body.setPosition(tileX, tileY);
			GameCanvas.getInstance().marker.update(GameCanvas.tick);
			GameCanvas.getInstance().marker.draw(g);
		}
		// The base class draws after the route and marker, so the character appears on top of
		// them.
		super.draw(g);
	}

	public final void update(int timeElapsed) {
		// First the per-state step, then the subMode logic, then animation timing, then the
		// movement flush, then the once-per-second location check.
		switch (actionState) {
		case 0:
			if(subState == 102) {
				updatePathMove(timeElapsed);
			}
			break;
		case 1:
			switch (subState) {
			case 11:
				// 待机一段时间后播放表情动作。
				if(!chargeBar.isStarted()) {
					// The idle emote timer is paused while the charge bar runs.
					pendingWaitTime += timeElapsed;
				}
				// The emote plays only when not mounted; the mount effect is switched to frame set
				// 6 alongside.
				if(pendingWaitTime > nextIdleTicks && (horseSprite == null)) {
					body.setAnimation(6);
					subState = 12;
					if(mountEffect != null) {
						mountEffect.state4 = 6;
						mountEffect.refreshFrame();
					}
					pendingWaitTime = 0;
				}
				break;
			case 12:
				if(body.isDone()) {
					// When the emote ends, a new wait of (0..3 + 5) << 8 is drawn and the normal
					// idle animation returns.
					nextIdleTicks = Util.nextRandomBounded(4) + 5 << 8;
					pendingWaitTime = 0;
					subState = 11;
					if(mountEffect != null) {
						mountEffect.state4 = 1;
						mountEffect.refreshFrame();
					}
					body.setAnimation(1);
				}
				break;
			case 13:
				// In subState 13 the player keeps striking a hostile target with the plain attack
				// through onMove; without one it drops back to state 0.
				if(target != null && GameCanvas.getInstance().isHostile(target.attributes)) {
					actionId = 5001;
					skillId = 5001;
					onMove(actionId, target.position.x.toInt(), skillId, maxCharge);
					break;
				}
				hitCount = 0;
				setState(0);
				break;
			default: break;
			}
			break;
		case 2:
			switch (subState) {
			case 51:
				updatePathMove(timeElapsed);
				break;
			case 52: {
				// Charge time grows each frame, bounded by maxCharge.
				hitCount += timeElapsed;
				hitCount = Util.clamp(0, hitCount, maxCharge);
				EffectInfo effect;
				// Keeps waiting until maxCharge, except when the effect is missing, or when it has
				// playMode 1, a loopMode other than 2 or 4, and no target, in which case it
				// finishes at once.
				if(hitCount < maxCharge && (effect = EffectInfo.getInstance(skillId)) != null
						&& (effect.playMode != 1 || effect.loopMode == 2 || effect.loopMode == 4 || target != null)) {
					break;
				}
				idleTime = 0;
				setSubMode(1);
				if(target != null) {
					EffectInfo info;
					int xx;
					int yy;
					// Effects whose count is 0x4f cast at the point saved by startCast; all others
					// cast at the target's current position.
					if((info = EffectInfo.getInstance(skillId)).count == 0x4f) {
						xx = castX;
						yy = castY;
					} else {
						xx = target.position.x.toInt();
						yy = target.position.y.toInt();
					}
					if(info != null)
						castSkill(actionId, xx, yy, skillId, target.attributes, info.playMode, 0);
				}
				skillId = 5001;
				break;
			}
			case 53:
				// When the cast animation ends: idle, then either the queued skill, or subState 13
				// to keep attacking unless the effect is self-centred (loopMode 2 or 4).
				if(body.isDone()) {
					setState(1);
					if(queuedSkill == -1) {
						byte area;
						if((area = EffectInfo.getInstance(skillId).loopMode) != 2 && area != 4) {
							subState = 13;
						}
					} else {
						castQueued(queuedSkill);
					}
				}
				break;
			case 54:
				if(body.isDone()) {
					// Resumes the walk or the charging cast that startCast interrupted, restoring
					// the saved animation in the latter case.
					if(prevState==0 && prevAction==102) {
						setMoveSubState(102);
					} else
					if(prevState==2 && prevAction==52) {
						subState = 52;
						body.setAnimation(savedSlot);
					} else {
						setState(1);
					}
				}
				break;
			default: break;
			}
			break;
		case 6:
			damageAccum += timeElapsed;
			// 1280 is the state 6 limit; forceTeleportTimeout makes the next update pass it.
			if(damageAccum > 1280) {
				setState(1);
				System.out.println("todo:显示传送超时。");
			}
			break;
		case 7:
			progress += timeElapsed;
			if(progress >= 0x200) {
				setState(1);
			}
			break;
		default: break;
		}
		idleTime += timeElapsed;
		idleTime = Util.clamp(0, idleTime, Integer.MAX_VALUE);
		switch (subMode) {
		case 0: {
				// 搜索目标。
				if(actionState != 1 && actionState != 0 && actionState != 2) {
					// Searching only happens in states 0, 1 and 2; any other state drops the
					// target.
					clearTarget();
					break;
				}
				// A hostile, non-draggable target outside attackRange is dropped; a null,
				// draggable or friendly target only clears pendingTarget so that auto search can
				// run.
				if(target != null && !target.isDraggable() && GameCanvas.getInstance().isHostile(target.attributes)) {
					int range;
					if((range = position.distanceTo(target.position)) > attackRange) {
						clearTarget();
						pendingTarget = null;
					}
				} else {
					pendingTarget = null;
				}
				if(pendingTarget == null && autoMode == 1) {
					aiTimer += timeElapsed;
					if(aiTimer >= 0x80) {
						aiTimer = 0;
						targetList.clear();
						GameMap.getInstance();
						// Walks the map's linked object list; the filter matches collectTargets.
						for(Element other = (Element)GameMap.objects.first(); other!= null; other = (Element)other.next) {
							int distance = position.distanceTo(other.position);
							if(other.visible && distance < attackRange && !other.isDraggable() && other.getDefaultLayer()!= 0x3) {
								targetList.add(other);
							}
						}
						if(targetList.size() > 0) {
							// If the list head is type 2, 3 or 6 it ends up selected; otherwise
							// the first such entry is. With none, the head stays selected. For
							// [type 5, type 2] the loop selects the head, then the type 2 entry,
							// which is kept.
							int i = 0;
							while (i < targetList.size()) {
								Element candidate;
								if((candidate = targetList.get(i)).entityType != 0x3 && candidate.entityType != 0x6 && candidate.entityType != 0x2) {
									selectTarget(targetList.get(0));
									i++;
									continue;
								}
								selectTarget(candidate);
								if(targetList.get(0).entityType == 0x3 || targetList.get(0).entityType == 0x6 || targetList.get(0).entityType == 0x2) {
									selectTarget(targetList.get(0));
								}
								break;
							}
							// The target panel opens whenever at least one candidate was found; an
							// empty scan clears the target.
							GameCanvas.getInstance().targetPanel.show();
							break;
						}
						clearTarget();
					}
				}
				break;
			}
		case 1: {
				// 攻击目标。
				if(!checkTargetLost() && idleTime > tickThreshold) {
					// A queued skill takes priority over the plain attack.
					if(queuedSkill!=-1) {
						castQueued(queuedSkill);
						break;
					}
					int distance;
					// Within chaseRange it sends the attack packet, stops the charge bar and plays
					// the plain attack locally; beyond it nothing happens this frame.
					if((distance = position.distanceTo(target.position)) <= chaseRange) {
						if(target != null){
							actionId = 5001;
							skillId = 5001;
							int x = target.position.x.toInt();
							int y = target.position.y.toInt();
							PacketSender.sendAttack(target.attributes, actionId, x, y);
							cancelChargeBar();
							idleTime = 0;
							hitCount = 0;
							castSkill(actionId, x, y, skillId, target.attributes, 1, 0);
							break;
						}
						hitCount = 0;
						setState(0);
					}
				}
				break;
			}
		case 2: {
				// 反击。
				cooldown += timeElapsed;
				// After 0x1400 of counter mode with a valid target it returns to search;
				// checkTargetLost already switches to search when the target is gone.
				if(!checkTargetLost() && cooldown > 0x1400) {
					setSubMode(0);
					cooldown = 0;
				}
				break;
			}
		default: break;
		}
		if(target != null) {
			// Copies the player's combat flag onto the current target each frame.
			target.outOfCombat = outOfCombat;
		}
		if(body!=null) {
			// In state 3 the body animation runs only until it finishes and then holds its last
			// frame.
			if(actionState!=3) {
				body.setSpeed(timeElapsed);
			} else {
				if(!body.isDone()) {
					body.setSpeed(timeElapsed);
				}
			}
		}
		// Finished effects are dropped so that they are not advanced again.
		if(topEffect != null && !topEffect.isDone()) {
			topEffect.setSpeed(timeElapsed);
		} else {
			topEffect = null;
		}
		if(bottomEffect != null && !bottomEffect.isDone()) {
			bottomEffect.setSpeed(timeElapsed);
		} else {
			bottomEffect = null;
		}
		if(effect2 != null) {
			if(!effect2.isDone()) {
				effect2.setSpeed(timeElapsed);
			} else{
				effect2 = null;
			}
		}
		long now;
		// Every 500 ms outside state 6: in state 1, a changed state or position forces a fresh
		// sample, and any buffered samples are then sent.
		if((now=System.currentTimeMillis()) - lastRecordTime >= 0x1f4L && actionState!= 6) {
			if(actionState == 0x01 && (lastState != actionState || !position.isAt(lastX, lastY))) {
				recordMove(true);
			}
			if(recordCount > 0) {
				sendMove();
			}
		}
		if(!sampleTimer.isStarted()) {
			sampleTimer.start();
		}
		if(sampleTimer.getElapsed() > 0x3e8) {
			sampleTimer.start();
			int oldX = mapCursor.x.raw;
			int oldY = mapCursor.y.raw;
			mapCursor.set(position);
			// Location text uses position / 16, so position (200, 96) in map "皮斯村" gives
			// "皮斯村(12,6)".
			mapCursor.scale(FixedPoint.shiftBits(0x100, 0x1000));
			if(!mapCursor.matches(oldX, oldY)) {
				nameBuilder.delete(0, nameBuilder.length());
				nameBuilder.append(GameCanvas.getInstance().mapName);
				nameBuilder.append("(");
				nameBuilder.append(position.x.toInt() / 16); 
				nameBuilder.append(",");
				nameBuilder.append(position.y.toInt() / 16);
				nameBuilder.append(")");
				locationText = nameBuilder.toString();
			}
			PathNode node;
			// Within 32 of the route's last node on both axes, the route is marked for clearing
			// and FriendNavigator's state is set to 0.
			if(path2!=null && !path2.isEmpty() && Math.abs((node = (PathNode) path2.lastElement()).x-position.x.toInt())<32
					&& Math.abs(node.y-position.y.toInt())<32) {
				pathHidden = false;
				FriendNavigator.getInstance().state = 0;
			}
		}
	}

	public final void cancelAction() {
		updateAnimation();
		FriendNavigator.getInstance().stop();
	}

	public final void setState(int state) {
		// Entering a state resets the fields its update branch relies on.
		actionState = state;
		switch (state) {
		case 0:
			setMoveSubState(101);
			return;
		case 1:
			updateAnimation();
			subState = 11;
			pendingWaitTime = 0;
			return;
		case 2:
			// 使用法术。
			{
				// Proceeds for the plain attack, or for an effect with playMode 1, 2 or 4; other
				// cases leave actionState at 2 without a substate.
				WarningLog.check(target != null, "施法对象应该不为空！");
				EffectInfo effect = EffectInfo.getInstance(skillId);
				if(actionId != 5001 && 
				   (effect == null || 
				   effect.playMode != 1 && 
				   effect.playMode != 2 && 
				   effect.playMode != 4)) {
					break;
				}
				int d;
				// Self-centred effects (loopMode 2 or 4) count as distance 0, so they always start
				// at once.
				if(effect!=null && (effect.loopMode == 2 || effect.loopMode == 4)) {
					d = 0;
				} else {
					d = position.distanceTo(target.getPosition());
				}
				int range = chaseRange;
				if(effect!=null) {
					// An effect's duration sets its range: duration 5 gives 5 << 8 = 1280. Without
					// an effect, chaseRange applies.
					range = effect.duration << 8;
				}
				if(d <= range) {
					startCast(52, 0);
					return;
				}
				// Out of range, it first approaches (subState 51); updatePathMove calls
				// startCast(52) on arrival.
				moveTarget.set(target.getPosition());
				startCast(51, 0);
			}
			break;
		case 3:
			// Dying or state 3 also removes the mount and its item bonuses.
			resetEquipment();
			updateAnimation();
			return;
		case 6:
			lastDirection = -1;
			updateAnimation();
			damageAccum = 0;
			// State 6 forces an immediate position report.
			recordMove(true);
			return;
		case 7:
			progress = 0;
			updateAnimation();
			return;
		default: break;
		}
	}

	public final boolean canHide() {
		// True for a draggable player, or when the hide-out-of-combat option is on and the player
		// is out of combat.
		if(isDraggable()) {
			return true;
		}
		if(GameCanvas.options.hideOutOfCombat && outOfCombat) {
			return true;
		}
		return false;
	}

	private void moveInDirection(int d, int speedFactor) {
		// Direction 0 adds to y, 1 adds to x, 2 subtracts from y and 3 subtracts from x, as the
		// alignment cases below show.
		FriendNavigator.getInstance().stop();
		direction = d;
		final int dir = direction;
		moveDir.set(moveDx[dir], moveDy[dir]);
		moveDir.multiply(moveSpeed);
		moveDir.scale(speedFactor);
		// 目标位置不可达时，尝试沿墙滑动。
		int slideDirection = -1;
		// When the full step is blocked, two corners beside the facing are probed for a sideways
		// slide that lines the player up with the gap.
		if(!isPassable(this, moveDir.x.raw, moveDir.y.raw)) {
			switch (dir) {
			case 0: {
				if((slideDirection=slideHorizontal(offsetX[0], offsetY[0], moveDir))==-1) {
					slideDirection=slideHorizontal(offsetX[1], offsetY[1], moveDir);
				}
				break;
				}
			case 1: {
				if((slideDirection=slideVertical(offsetX[0], offsetY[0], moveDir))==-1) {
				slideDirection=slideVertical(offsetX[3], offsetY[3], moveDir);
				}
				break;
				}
			case 2: {
				if((slideDirection=slideHorizontal(offsetX[2], offsetY[2], moveDir))==-1) {
				slideDirection=slideHorizontal(offsetX[3], offsetY[3], moveDir);
				}
				break;
				}
			case 3:
				if((slideDirection=slideVertical(offsetX[1], offsetY[1], moveDir))==-1) {
				slideDirection=slideVertical(offsetX[2], offsetY[2], moveDir);
				}
				break;
			default:
				break;
			}
		}
		// A slide turns the player toward the slide direction; otherwise the input direction
		// stays.
		this.direction = slideDirection != -1 ? slideDirection : dir;
		setDirection(this.direction);
		if(lastDirection != this.direction) {
			lastDirection = this.direction;
			updateAnimation();
		}
		// Facing and animation already changed, so a hidden player still turns but does not move.
		if(isHidden()) {
			GameCanvas.getInstance();
			GameCanvas.showMessage("禁止移动！", this);
			return;
		}
		moveDir.set(moveDx[direction], moveDy[direction]);
		moveDir.multiply(moveSpeed);
		// While sliding, the player is pressed against the blocked edge, then moves sideways by
		// min(gap << 8, speedFactor * moveSpeed), so a short gap stops exactly at alignment.
		if(dir != direction) {
            snapToTile(dir);
            int inputDistance = speedFactor * moveSpeed;
            GameMap.getInstance();
            GameMap.getInstance();
            switch (direction) {
                case 0: {
                    int idx = (this.position.y.toInt() + offsetY[2]) / 16;
                    int gap = Math.abs((idx << 4) - 1 - (this.position.y.toInt() + 7));
                    int min = Math.min(gap << 8, inputDistance);
                    this.position.y.addInt(min);
                } break;
                case 1: {
                    int idx = (this.position.x.toInt() + offsetX[1]) / 16;
                    int gap = Math.abs((idx << 4) - 1 - (this.position.x.toInt() + 7));
                    int min = Math.min(gap << 8, inputDistance);
                    this.position.x.addInt(min);
                } break;
                case 2: {
                    int idx = (this.position.y.toInt() + offsetY[0]) / 16;
                    int gap = ((idx + 1) << 4) - (this.position.y.toInt() - 7);
                    int min = Math.min(gap << 8, inputDistance);
                    this.position.y.subtractInt(min);
                } break;
                case 3: {
                    int idx = (this.position.x.toInt() + offsetX[0]) / 16;
                    int gap = ((idx + 1) << 4) - (this.position.x.toInt() - 7);
                    int min = Math.min(gap << 8, inputDistance);
                    this.position.x.subtractInt(min);
                } break;
                default: break;
            }
        } else {
            // Straight move: the full scaled step if passable, else snap flush to the tile edge in
            // that direction.
            moveDir.scale(speedFactor);
			if(isPassable(this, moveDir.x.raw, moveDir.y.raw))
                this.position.add(moveDir);
            else
                snapToTile(direction);
        }
        // Every step recentres the map and offers a position sample.
        moveTo(position);
        recordMove(false);
	}

	public final void place(byte direction, short x, short y) {
        setDirection(direction);
        // Sets facing, then jumps and recentres without a position report.
        moveTo(new Vec2(x, y));
    }

	public final void onPositionPacket(PacketReader reader) {
        short mapx = reader.readShort();
        short mapy = reader.readShort();
        Vec2 v = new Vec2(mapx, mapy);
        // Applies the server position directly and asks the map renderer to redraw.
        this.moveTo(v);
        GameMap.getInstance().renderer.needsRedraw = true;
    }

	public final void startChargeBar(int duration) {
		// Both drawChargeBar and update read chargeMax as the bar's full time.
		chargeMax = duration;
		chargeBar.start();
	}

	public final void onLevelUp(int level, int exp, int skillPoints) {
		this.level = level;
		this.exp = exp;
		// In state 3 only level and exp are updated, with no tip, effect or listener call.
		if(actionState != 3) {
			if(skillPoints > 0) {
				String message = "+获得技能点:" + skillPoints;
                // The tip box is 10 wider than the text.
                int messageWidth = GameConfig.smallFont.stringWidth(message);
                GameCanvas.getInstance().showTip(message, messageWidth + 10);
			}
			effect2 = AnimationSprite.createLooping(GameConfig.alternateEffectPath, -1, -1);
			effect2.setAnimation(0);
			notifyListeners();
		}
	}

	public final void onTouch(int damage) {
		// After the base class handles the hit, shows "被打断" over the player.
		super.onTouch(damage);
		GameCanvas.getInstance();
		GameCanvas.showMessage("被打断", this);
	}

	private void moveTo(Vec2 destination) {
        // Order matters: the camera centres on the new position before the entity list and
        // visibility are refreshed and the minimap follows the camera.
        position.set(destination);
        GameMap map = GameMap.getInstance();
        map.centerOn(this.position.x.toInt(), this.position.y.toInt());
        GameMap.reposition(this);
        EntityManager.getInstance().updateObjects();
		EntityManager.getInstance().syncVisibility();
        GameCanvas.minimap.setView(map.cameraX, map.cameraY);
    }
	
	private void collectTargets() {
		// Same candidate filter as the auto search; findIndex is handed the current target before
		// callers take next() from the list.
		aiTimer = 0;
		targetList.clear();
		GameMap.getInstance();
		for(Element other = (Element)GameMap.objects.first(); other!= null; other = (Element)other.next) {
			int distance = position.distanceTo(other.position);
			if(other.visible && distance < attackRange && !other.isDraggable() && other.getDefaultLayer()!= 0x3) {
				targetList.add(other);
			}
		}
		if(target!=null) {
			targetList.findIndex(target);
		}
	}

	public final void selectTarget(Element target) {
		WarningLog.check(target != null, "瞄准对象不能为空！");
		// Reselecting the current target does nothing; otherwise the old one is released with
		// setEditing(false) before the new one is marked.
		if(this.target != target) {
			clearTarget();
			this.target = target;
			target.setEditing(true);
			if(this.target.entityType == 0x03) {
				bossTarget = this.target;
			}
		}
	}

	public final void showRoute(Vec2 v) {
        // Builds only the displayed route; the player does not move.
        this.findPath(v, false);
    }

    private boolean findPath(Vec2 v, boolean isAutoMove) {
        // Works in 16 pixel tiles: position 200 is tile 12.
        Pathfinder pathfinder = new Pathfinder(10000);
        int startX = this.position.x.toInt() / 16;
		int startY = this.position.y.toInt() / 16;
		int endX = v.x.toInt() / 16;
		int endY = v.y.toInt() / 16;
		PathNode start = new PathNode(startX, startY);
		PathNode end = new PathNode(endX, endY);
		if(isAutoMove) {
			path = pathfinder.findPath(start, end);
			if(path == null) return false;
			if(path.size() > 1) {
				for (int i = 0; i < path.size(); i++) {
					PathNode node = (PathNode) path.elementAt(i);
					// Tile indices become tile centres, (n << 4) + 8, so tile 3 becomes 56; the
					// first node, the start tile, is then dropped.
					node.x = (node.x << 4) + 8;
					node.y = (node.y << 4) + 8;
				}
				path.removeElementAt(0);
			} else {
				// A route of at most one node is replaced by a single node at the exact
				// destination.
				path = new Vector();
				path.addElement(new PathNode(v));
			}
		} else {
			path2 = pathfinder.findPath(start, end);
			if(path2 == null)return false;
			if(path2.size() > 1) {
				for (int i = 0; i < path2.size(); i++) {
					PathNode node = (PathNode) path2.elementAt(i);
					node.x = (node.x << 4) + 8;
					node.y = (node.y << 4) + 8;
				}
				path2.removeElementAt(0);
			} else {
				path2 = new Vector();
				path2.addElement(new PathNode(v));
			}
		}
        return true;
    }

	public final void walkTo(Vec2 destination, int unused) {
        // Hidden or stunned players get a message and do not move.
        if (isHidden()) {
        	GameCanvas.getInstance();
            GameCanvas.showMessage("禁止移动！", this);
            return;
        }
		if(isMarked()) {
			GameCanvas.getInstance();
			GameCanvas.showMessage("眩晕，无法移动！", this);
			return;
		}
		FriendNavigator.getInstance().stop();
		moveTarget.set(destination);
		// Clears the path so that the next update plans a route to moveTarget; manual walks switch
		// auto targeting off.
		setMoveSubState(102);
        autoMode = 0;
	}

	public final void autoWalkTo(Vec2 point) {
		// Unlike walkTo, this drops the target, keeps auto targeting on, and skips the hidden and
		// stun checks.
		clearTarget();
        moveTarget.set(point);
        setMoveSubState(102);
        autoMode = 1;
    }

	private void approachTarget() {
		Element current;
		// Only entities of type 2, 3, 5, 6 or 8 are approached; arrival in updatePathMove decides
		// what to do with them.
		if(this.target != null && 
			  ((current = this.target).entityType == 0x2 || 
			    current.entityType == 0x5 || 
			    current.entityType == 0x6 || 
			    current.entityType == 0x8 ||
				current.entityType == 0x3)) {
			walkTo(this.target.getPosition(), 0);
			actionId = 5001;
			skillId = 5001;
		}
	}

	public final void clearPath() {
		pathIndex = 0x00;
		path = null;
	}

	private void setMoveSubState(int action) {
		// 101 is direct key movement and resets lastDirection; 102 is path walking and clears the
		// old path.
		actionState = 0x0;
		subState = action;
		switch (action) {
		case 101: lastDirection = -1;
				  break;
		case 102: {
			pathIndex = 0x00;
			path = null;
			return;
		}
		default: break;
		}
	}

	public final void startCast(int action, int unused) {
		// Saves the running state, substate and animation so that subState 54 can return to them.
		prevState = actionState;
		prevAction = subState;
		savedSlot=body.getAnimation();
		actionState = 2;
		subState = action;
		switch (action) {
		case 51: {
				// Approaching needs a target; without one the player goes idle.
				if(target != null) {
					pathIndex = 0;
					path = null;
					return;
				}
				setState(1);
				return;
			}
		case 52: {
				int xx = 0;
				int yy = 0;
				int victimId = 0;
                int castFlags = 0;
				EffectInfo effect;
				// Victim and point depend on the effect: playMode 1 aims at the target, or at self
				// for loopMode 2 or 4; playMode 2 aims at the target's or own position with no
				// victim and flag 64; other modes aim at the target's position. Without an effect
				// all three stay 0.
				if((effect=EffectInfo.getInstance(skillId))!=null) {
					if(effect.playMode == 1) {
						if(effect.loopMode != 2 && effect.loopMode != 4) {
							victimId = target.attributes;
							xx = target.position.x.toInt();
							yy = target.position.y.toInt();
						} else {
							victimId = attributes;
							xx = position.x.toInt();
							yy = position.y.toInt();
						}
					} else if(effect.playMode == 2) {
						if(effect.loopMode != 4 && effect.loopMode != 2) {
							victimId = 0;
							xx = target.position.x.toInt();
							yy = target.position.y.toInt();
						} else {
							victimId = 0;
							xx = position.x.toInt();
							yy = position.y.toInt();
						}
						castFlags = 64;
					} else {
						victimId = 0;
						xx = target.position.x.toInt();
						yy = target.position.y.toInt();
					}
				}
				// Casting while mounted dismounts and sends command 0x1182 with the player's own
				// id.
				if (horseSprite != null) {
					resetEquipment();
                    int selfId = attributes;
                    PacketWriter writer = new PacketWriter();
                    writer.setCommand(0x1182);
                    writer.writeInt(selfId);
                    writer.send(GameCanvas.connection);
				}
				// Special skills send their attack at once; the plain attack is sent only after
				// tickThreshold has passed and within chaseRange.
				if(actionId!=5001) {
					PacketSender.sendAttack(victimId, actionId, xx, yy);
					cancelChargeBar();
				} else {
					int d;
					if(idleTime > tickThreshold && (d = position.distanceTo(target.position)) <= chaseRange) {
						int x = target.position.x.toInt();
						int y = target.position.y.toInt();
						PacketSender.sendAttack(target.attributes, actionId, x, y);
						cancelChargeBar();
					}
				}
				// Without an effect, or with a persistent one, the player enters attack mode.
				if(effect == null || effect.persistent) {
					idleTime = 0;
					setSubMode(1);
				}
				// Self-centred effects are cast on the player; others need a live target, or the
				// player goes back to state 0.
				if(effect.loopMode != 2 && effect.loopMode != 4) {
					if(target != null) {
						// Special skills with a non-zero type charge through onMove first; count
						// 0x4f uses the longer limit, stays in search mode and saves the cast
						// point. Others cast at once and revert to the plain attack.
						if(actionId!=5001 && effect.type!=0) {
							if(effect.count == 0x4f) {
								PlayerInfo.maxCharge = FixedPoint.fromThousandths(0x708);
								setSubMode(0);
								hitCount = 0;
								castX = xx;
								castY = yy;
							} else {
								PlayerInfo.maxCharge = FixedPoint.fromThousandths(500);
							}
							onMove(actionId, xx, skillId, PlayerInfo.maxCharge);
						} else {
							castSkill(actionId, xx, yy, skillId, target.attributes, effect.playMode, castFlags);
							skillId = 5001;
						}
					} else {
						hitCount = 0;
						setState(0);
					}
				} else {
					castSkill(actionId, xx, yy, skillId, attributes, effect.playMode, castFlags);
				}
				// Repeatable effects refresh the skill bar after casting.
				if(effect.repeatable) {
					GameCanvas.getInstance().refreshSkillBar();
				}
				// Casting puts both the player and the target into combat.
				outOfCombat = false;
				if(target != null) {
					target.outOfCombat = false;
					return;
				}
				break;
			}
		case 53: {
				updateAnimFrame(0);
				return;
			}
		case 54: {
				if((horseSprite==null)&&prevAction!=53) {
					updateAnimFrame(0);
				}
				break;
			}
		default: break;
		}
	}

	public final int readStatus(PacketReader reader) {
        // Returns the first int to the caller and keeps the second as currency.
        int ret = reader.readInt();
        currency = reader.readInt();
        GameCanvas.getInstance().refreshStatus();
        return ret;
    }

	public final void onTargetRemoved(Element removed) {
		// Only the current target matters; losing it ends combat and returns to state 0.
		if(this.target == removed) {
			this.target = null;
			outOfCombat = true;
			setState(0);
		}
	}

	private void startSegment() {
		// The next node minus the position gives the segment vector; the value from getDirection
		// is kept in moveRemain as the distance left before the vector is normalised.
		WarningLog.check(path != null && !path.isEmpty(), "至少存在一个路点才可以初始化移动速度！");
		PathNode node = (PathNode) path.elementAt(pathIndex);
		moveDir.set(node.x, node.y);
		moveDir.subtract(position);
		moveRemain = moveDir.getDirection();
		moveDir.normalize();
		direction = facingOf(moveDir.x.raw, moveDir.y.raw);
		setDirection(direction);
		updateAnimation();
		// 超点补偿。
		if(pendingMove > 0) {
			scratchPos.set(moveDir);
			scratchPos.scale(pendingMove);
			position.add(scratchPos);
			moveRemain -= pendingMove;
			pendingMove = 0x0;
		}
	}

	private void stepDirection(int dir) {
		// Only turns the player and enters state 0 with subState 101; the actual step comes from
		// the next onInput.
		if(isMarked()) {
			GameCanvas.getInstance();
			GameCanvas.showMessage("眩晕，无法移动！", this);
			return;
		}
		setDirection(dir);
		setState(0);
		cancelChargeBar();
	}

	public final void cancelChargeBar() {
		if (chargeBar.isStarted()) {
			chargeBar.stop();
		}
	}

	public final void onInput(int heldKey, int pressedKey, int pointerX, int pointerY, int speedFactor) {
		// Keys 13 to 16 mean directions 0, 2, 1 and 3, 17 approaches the target and 11 cycles
		// targets.
		switch (this.actionState) {
		case 0: {
				// In direct movement a released key returns to idle.
				if(this.subState==101) {
					if(heldKey != 0) {
						switch (heldKey) {
						case 13: moveInDirection(0x0, speedFactor); break;
						case 14: moveInDirection(0x2, speedFactor); break;
						case 15: moveInDirection(0x1, speedFactor); break;
						case 16: moveInDirection(0x3, speedFactor); break;
						default: break;
						}
						break;
					}
					setState(1);
					break;
				}
				// During a path walk, any direction key stops navigation and switches to direct
				// movement.
				if(heldKey != 0) {
					switch(heldKey) {
					case 13:
					case 14:
					case 15:
					case 16: {
						FriendNavigator.getInstance().stop();
						subState = 101;
						lastDirection = -1;
						break;
						}
					default:break;
					}
				}
				break;
			}
		case 1:
			// Any held key or pointer position resets the idle emote timer.
			if(heldKey!= 0 || pointerX >= 0 && pointerY >= 0) {
				pendingWaitTime = 0;
			}
			switch (pressedKey) {
			case 17:
				approachTarget();
				break;
			default: break;
			}				
			switch (heldKey) {
			case 13: stepDirection(0x0); break;
			case 14: stepDirection(0x2); break;
			case 15: stepDirection(0x1); break;
			case 16: stepDirection(0x3); break;
			default: break;
			}
			break;
		case 2:
			// A direction key cancels an approach, but a charging cast only when its effect is
			// enabled.
			if (subState == 51) {
				switch (pressedKey) {
				case 13:
				case 14:
				case 15:
				case 16: {
					setState(0);
					break;
					}
				default:
				break;
				}
				break;
			}
			if (subState == 52) {
				EffectInfo effect;
				if((effect =EffectInfo.getInstance(skillId))!=null && effect.enabled) {
					switch(pressedKey) {
					case 13:
					case 14:
					case 15:
					case 16: {
						setState(0);
						break;
						}
					default:break;
					}
				}
			}
			break;
		default:break;
		}
		switch (subMode) {
		case 0:
			// 搜索目标。
			switch (pressedKey) {
			// Cycling targets by hand turns auto targeting off; direction keys turn it back on.
			case 11: {
					collectTargets();
					Element next;
	                if ((next = targetList.next()) != null){
	                    selectTarget(next);
	                }
	                autoMode = 0;
					break;
				}
			case 13:
			case 14:
			case 15:
			case 16: {
					autoMode = 1;
					break;
				}
			default: break;
			}
			break;
		case 1: {
				// In attack and counter modes, keys are handled by handleModeKey.
				handleModeKey(pressedKey);
				break;
				}
		case 2: {
				handleModeKey(pressedKey);
				break;
			}
		default: break;
		}
		// Taps are ignored on screens of type 64. Only releases above the bottom panel act on
		// the map.
		if(UiManager.getInstance().getCurrentScreen()==null || UiManager.getInstance().getCurrentScreen().getType() != 64) {
			// Map taps are handled only when Util.shareFlagP holds for the pointer and the tap
			// lies above the bottom panel.
			if(Util.shareFlagN(pointerX, pointerY) || Util.shareFlagP(pointerX, pointerY)) {
				int tx = Util.stripFlags(pointerX);
				int ty;
				// 点击地图区域：选中对象或寻路。
				if((ty = Util.stripFlagsCopy(pointerY)) < (GameConfig.screenHeight - GameConfig.panelHeight)
						&&
						Util.shareFlagP(pointerX, pointerY)) {
					Element picked;
					// A visible entity gives a hit box centred on its x and rising from its base;
					// empty ground gives a 5 by 5 box and places the ground marker.
					if ((picked = EntityManager.getInstance().findAt(tx, ty)) != null) {
						if(picked.visible) {
							hitBox[0] = GameMap.getInstance().screenX(picked) - picked.width / 2;
							hitBox[1] = GameMap.getInstance().screenY(picked) - picked.height;
							hitBox[2] = picked.width;
							hitBox[3] = picked.height;
						}
					} else {
						hitBox[0] = tx;
						hitBox[1] = ty;
						hitBox[2] = 5;
						hitBox[3] = 5;
						tileX = GameMap.getInstance().toWorldX(tx);
						tileY = GameMap.getInstance().toWorldY(ty);
						setSubMode(0);
						showMarker = true;
					}
					if(picked!=null) {
						// Visible entities other than type 5 on layer 3: the first tap selects, a
						// second tap on the same target approaches unless already attacking.
						if((picked.entityType != 0x5 || picked.getDefaultLayer() != 0x3) && picked.visible) {
							if(this.target!=picked) {
								this.selectTarget(picked);
							} else {
								if (subMode != 1) { 
									approachTarget();
								}
							}
							showMarker = false;
							autoMode = 0;
							return;
						}
					} else {
						// A ground tap drops the target only in search mode, then walks to the
						// tapped world point.
						if(subMode==0) {
							this.clearTarget();
						}
						// 进入寻路模式。
                        Vec2 destination = new Vec2();
						destination.set(GameMap.getInstance().toWorldX(tx),GameMap.getInstance().toWorldY(ty));
						walkTo(destination, 0);
						setSubMode(0);
					}
				}
			}
		}
	}

	// 将角色对齐到当前格子的边缘。
	private void snapToTile(int dir) {
		// With x at 37 (tile 2), direction 1 sets x to 39 and direction 3 sets it to 40; y works
		// the same for 0 and 2.
		GameMap.getInstance();
		GameMap.getInstance();
		int tx = position.x.toInt() / 16;
		int ty = position.y.toInt() / 16;
		switch (dir) {
		case 0:
			position.y.setInt((ty << 4) + 7);
			return;
		case 1:
			position.x.setInt((tx << 4) + 7);
			return;
		case 2:
			ty++;
			position.y.setInt((ty << 4) - 7 - 1);
			return;
		case 3:
			tx++;
			position.x.setInt((tx << 4) - 7 - 1);
			break;
		default: break;
		}
	}

	// 横向受阻时检查上下两侧，返回可滑动的方向，没有则返回-1。
	private int slideVertical(int offsetX, int offsetY, Vec2 step) {
		// Probes 0x1000 above and below the given corner, at the current x and at the stepped x.
		int directionAfterModify = -0x1;
		GameMap map = GameMap.getInstance();
		int px = offsetX << 0x8;
		int py = offsetY << 0x8;
		// 两侧都能移动，走向格子中间。
		// 只有一侧能移动，走向能移动的一侧。
		boolean tr = map.canMoveTo(this, px , py - 0x1000);
		boolean br = map.canMoveTo(this, px , py + 0x1000);
		boolean tl = map.canMoveTo(this, px + step.x.raw, py - 0x1000);
		boolean bl = map.canMoveTo(this, px + step.x.raw, py + 0x1000);
		// Centre of the probed tile row: y 37 with zero offset lies in tile 2, whose centre is 40.
		int center = ((((py + position.y.raw) >> 0x8) / 16) << 4) + 8;
		// If all probes pass, returns 0 when y is below the centre, else 2; if only the +0x1000
		// pair passes, returns 2; if only the -0x1000 pair passes, returns 0.
		if(bl && br && tl && tr) {
			directionAfterModify = position.y.toInt() < center ? 0 : 2;
		} else if(bl && br) {
			directionAfterModify = 2;
		} else if(tl && tr) {
			directionAfterModify = 0;
		}
		return directionAfterModify;
	}

	// 纵向受阻时检查左右两侧，返回可滑动的方向，没有则返回-1。
	private int slideHorizontal(int offsetX, int offsetY, Vec2 step) {
		// Same scheme on the x axis: it returns 1 or 3, probing 0x1000 left and right of the
		// corner.
		int directionAfterModify = -0x01;
		GameMap map = GameMap.getInstance();
		int px = offsetX << 0x08;
		int py = offsetY << 0x08;
		boolean tr = map.canMoveTo(this, px - 0x1000, py);
		boolean br = map.canMoveTo(this, px + 0x1000, py);
		boolean tl = map.canMoveTo(this, px - 0x1000, py + step.y.raw);
		boolean bl = map.canMoveTo(this, px + 0x1000, py + step.y.raw);
		GameMap.getInstance();
		int center = ((((px + position.x.raw) >> 0x8) / 16) << 4) + 8;
		if(tr && br && tl && bl) {
			directionAfterModify = position.x.toInt() < center ? 1 : 3;
		} else if(bl && br) {
			directionAfterModify = 3;
		} else if(tl && tr) {
			directionAfterModify = 1;
		}
		return directionAfterModify;
	}

	public final boolean isTeleporting() {
        // State 6 is the one whose timeout update reports and that forceTeleportTimeout shortens.
        if(this.actionState == 6) {
            return true;
        }
        return false;
    }

	public final void markSynced() {
        // Makes the current position count as already reported, so the 500 ms check in update
        // sends nothing.
        lastState = 1;
        lastX = position.x.toInt();
        lastY = position.y.toInt();
    }

	public final void resetPosition(short x, short y) {
        // Does not call moveTo, so the camera and entity lists are not refreshed here.
        position.set(x, y);
        markSynced();
        setState(1);
        target = null;
    }

	private void handleModeKey(int key) {
		// Key 11 cycles targets and drops back to search; a direction key also does so but keeps
		// pendingTarget set, so auto search does not replace the target.
		switch (key) {
		case 11: {
				collectTargets();
				Element next;
				if((next = targetList.next()) != null) {
					selectTarget(next);
				}
				setSubMode(0);
				return;
			}
		case 13:
		case 14:
		case 15:
		case 16: {
				setSubMode(0);
				pendingTarget = target;
				break;
			}
		default: break;
		}
	}

	// 目标失效或超出范围时返回true。
	private boolean checkTargetLost() {
		// Outside states 0 to 2 it clears the target and searches; a hostile target out of range
		// triggers notifyTargetLost and is cleared. Any other case only returns to search.
		if (actionState != 1
				&& actionState != 0
				&& actionState != 2) {
			clearTarget();
			setSubMode(0);
		} else 
		if (target != null && !target.isDraggable() 
			&& GameCanvas.getInstance().isHostile(target.attributes)) {
			int distance;
			if ((distance = position.distanceTo(target.position)) <= attackRange) {
				return false;
			}
			GameCanvas.getInstance().notifyTargetLost(attributes, attributes);
			clearTarget();
			setSubMode(0);
		} else {
			setSubMode(0);
		}
		return true;
	}

	private void setSubMode(int mode) {
		// Entering search ends combat and clears charge, pending target and queued skill; attack
		// mode pins the current target; counter mode restarts its timer.
		subMode = mode;
		switch (subMode) {
		case 0: 
			{
				outOfCombat = true;
				hitCount = 0;
				pendingTarget = null;
				queuedSkill = -1;
				return;
			}
		case 1: 
			{
				pendingTarget = target;
				return;
			}
		case 2: 
			{
				cooldown = 0;
				break;
			}
		default: break;
		}
	}

	public final void onAttacked(int attackerId) {
		// Any hit cancels the charge bar; only attackers found by id and within attackRange are
		// answered.
		cancelChargeBar();
		Element attacker;
		int distance;
		if ((attacker = EntityManager.getInstance().findById(attackerId)) != null
				&& (distance = position.distanceTo(attacker.position)) <= attackRange) {
			// While searching, a hit starts counter mode against the attacker; in counter mode, a
			// new hit from the current target restarts the timer.
			if(subMode == 0) {
				setSubMode(2);
				selectTarget(attacker);
				return;
			}
			if(subMode == 2 && attacker == this.target) {
				cooldown = 0;
			}
		}
	}

	public final void clearTarget() {
		// Releases the editing mark on the old target before forgetting it.
		if (target != null) {
			target.setEditing(false);
			target = null;
		}
	}

	public final int getSubMode() {
		return subMode;
	}

	// 0：无，1：攻击，2：查看信息，3：组队申请，4：对话，5：读条交互。
	private int interactionType(Element other) {
		// Type 5 depends on the player's own badge: with badge 3, 1 if the other is hostile;
		// otherwise, unless the player is draggable, 1 when the current target is hostile and 3
		// when not.
		int result = 0;
		if(other!=null) {
			switch (other.entityType) {
			case 2:
				result = 1;
				break;
			case 3:
				result = 2;
				break;
			case 5: {
				switch (badge) {
				case 0x3:
					result = GameCanvas.getInstance().isHostile(other.attributes)?1:0;
					break;
				default:
					{
						if(!isDraggable()) {
							if(GameCanvas.getInstance().isHostile(this.target.attributes)) {
								result = 1;
							} else {
								result = 3;
							}
						}
					}
				break;
				}
				break;
				}
			case 6:
				result = 5;
				break;
			case 8:
				result = 4;
				break;
			default: break;
			}
		}
		return result;
	}

	private void updatePathMove(int timeElapsed) {
		// The distance to moveTarget is compared with a range that depends on the interaction
		// type.
		int dist = position.distanceTo(moveTarget);
		int interaction = 0x0;
		// Interaction is used only when FriendNavigator reports state 0; otherwise the player just
		// walks.
		if(FriendNavigator.getInstance().getState()==0) {
			interaction = interactionType(target);
		}
		int range;
		// Plain walking ends within 256, attacks within the skill range or chaseRange, type 3
		// always, and others within half the own width (width 32 gives 16 << 8 = 4096).
		switch (interaction) {
		case 0:
			range = 256;
			break;
		case 1: {
			EffectInfo effect;
			range = (effect = EffectInfo.getInstance(skillId)) != null ? effect.duration << 8 : chaseRange;
			break;
			}
		case 3:
			range = Integer.MAX_VALUE;
			break;
		default:
			range = width / 2 << 8;
			break;
		}
		if(dist < range) {
			if(interaction == 0) {
				setState(1);
				Element found;
				// A plain walk ends idle and selects the nearest visible object at the
				// destination.
				if((found=EntityManager.getInstance().nearestObject(moveTarget))!=null && found.visible) {
					selectTarget(found);
				}
				return;
			}
			setState(1);
			switch (interactionType(target)) {
			case 1:
				// The position is reported before the cast so that the server sees where it came
				// from.
				recordMove(true);
				startCast(52, 0x0);
				break;
			case 2: {
				targetName = target.label;
				targetId = target.attributes;
				// Type 2 targets are cast to NameFormatter to read npcId.
				targetLevel = ((NameFormatter)target).npcId;
				PacketSender.sendTalk(target.attributes);
				RankPanel.currentGroup = target.attributes;
				UiManager.showMessages(null, new short[]{0xaf2, 0x7ff});
				break;
				}
			case 3: {
				ConfirmWindow confirm = (ConfirmWindow)UiManager.getInstance().openScreen(17);
				confirm.showMenu(1, target.attributes, target.label, null);
				break;
				}
			case 4: {
				GameCanvas.getInstance();
				GameCanvas.talkTo(target.attributes);
				break;
				}
			case 5: {
				int src = attributes;
				int dest = target.attributes;
				PacketWriter writer = new PacketWriter();
				writer.setCommand(0xac0);
				writer.writeInt(src);
				writer.writeInt(dest);
				writer.send(GameCanvas.connection);
				// After sending command 0xac0 with both ids, the player enters state 7 for the
				// reading bar.
				setState(7);
				cancelChargeBar();
				break;
				}
			default:
				System.out.println("警告：不知道如何与对象交互，对象名称："+target.label);
				return;
			}
		} else {
			if(path != null && pathIndex < path.size()) {
				// Moves speed*time along the current segment. Any excess beyond the segment end is
				// stored in pendingMove and applied by startSegment on the next segment.
				int distance = timeElapsed*moveSpeed;
				// Steps min(distance, moveRemain); with moveRemain 400 and distance 300 it moves
				// 300, 100 remain and pendingMove becomes 200.
				if(moveRemain > 0) {
					Vec2 delta = new Vec2(moveDir);
					int temp = Math.min(distance, moveRemain);
					delta.scale(temp);
					moveRemain -= temp;
					if(moveRemain < distance) {
						pendingMove = distance - moveRemain;
					}
					position.add(delta);
				} else {
					// At the end of a segment it starts the next one, or snaps onto the last node;
					// if still not within range, the next update plans a new route below.
					pathIndex++;
					if(pathIndex < path.size()) {
						startSegment();
					} else {
						PathNode node = (PathNode) path.elementAt(path.size() - 1);
						position.set(node.x, node.y);
					}
				}
				moveTo(position);
				recordMove(false);
				return;
			}
			pathIndex = 0x0;
			// The route is planned from the current position; if none exists, a red message is
			// shown and the player goes idle.
			if(findPath(moveTarget,true)) {
				startSegment();
				return;
			}
			GameCanvas.getInstance();
			GameCanvas.showMessage("目标无法到达！", this, 0xff0000, 0);
			setState(1);
		}
	}

	// 返回0表示技能可以使用，否则为不能使用的原因。
	private int checkSkill(int id) {
		// Results: 7 no effect, 6 not enough of the cost stat, 1 stunned, 2 silenced (flag 0x8), 4
		// busy casting, 5 unusable state, 0 allowed.
		EffectInfo effect;
		if((effect = EffectInfo.getInstance(id))==null)
			return 7;
		// Flag 0x40 skips the cost check; the message names the cost type for the player's
		// unitType.
		if((super.flags&0x40)==0 && mp<effect.extra) {
			GameCanvas.getInstance();
			GameCanvas.showMessage((new StringBuffer()).append(costTypes[unitType]).append("值不足，无法使用技能!").toString(), this, 0xff0000, 0);
			return 6;
		}
		if(isMarked()) {
        	GameCanvas.getInstance();
            GameCanvas.showMessage("眩晕中不能攻击", this);
            return 1;
        }
        if((super.flags&0x8)!=0) {
        	GameCanvas.getInstance();
            GameCanvas.showMessage("沉默中不能攻击", this);
            return 2;
        }
        // During a charging cast only the plain-attack animation lets another skill through; any
        // other animation shows a message and blocks.
        if(actionState==2&&subState==52) {
        	EffectInfo basic = EffectInfo.getInstance(5001);
        	if(body.getAnimation()!=basic.type) {
	         	GameCanvas.getInstance();
	            GameCanvas.showMessage("正在吟唱中不能攻击", this);
        	}
        	if(body.getAnimation()==basic.type) {
                return 0;
        	}
        	return 4;
        }
        if (actionState != 1 && actionState != 2 && actionState != 0) {
            return 5;
        }
        return 0;
	}

    private void castQueued(int id) {
        // The queue is cleared before the check, so a failing retry is dropped rather than kept.
        if (queuedSkill == -1) {
            return;
        }
        EffectInfo effect = EffectInfo.getInstance(id);
        queuedSkill = -1;
        idleTime = 0;
        int result;
        if((result=checkSkill(id))==0) {
            FriendNavigator.getInstance().stop();
            actionId = effect.count;
            skillId = id;
            // Self-centred skills start at once; others need a hostile target; both restart quick
            // slot cooldowns with 1000.
            if (effect.loopMode == 2 || effect.loopMode == 4) {
				QuickSlot.restartCooldowns(1000);
                setState(2);
                return;
            }
            if (target != null) {
				if(GameCanvas.getInstance().isHostile(target.attributes)) {
					QuickSlot.restartCooldowns(1000);
                	setState(2);
					return;
				}
				GameCanvas.getInstance();
				GameCanvas.showMessage("不能攻击", this);
            }
        }
    }

    public final void useSkill(int id) {
        EffectInfo effect = EffectInfo.getInstance(id);
        // A skill that fails any check is queued, to be retried by castQueued.
        if(checkSkill(id)==0) {
            FriendNavigator.getInstance().stop();
            actionId = effect.count;
            skillId = id;
            if (effect.loopMode == 2 || effect.loopMode == 4) {
				QuickSlot.restartCooldowns(1000);
                setState(2);
                return;
            }
            if (target != null) {
				if(GameCanvas.getInstance().isHostile(target.attributes)) {
					QuickSlot.restartCooldowns(1000);
                	setState(2);
					return;
				}
				GameCanvas.getInstance();
				GameCanvas.showMessage("不能攻击", this);
				return;
            }
        } else {
            queuedSkill = id;
        }
	}

	public final void onAttributePacket(PacketReader reader) {
		// Fields follow in bit order, so changed = 0x5 reads hp and then mp; bit 0x10 also resets
		// tickThreshold.
		short changed = reader.readShort();
		if((changed&0x1)!=0) {
			hp = reader.readInt();
		}
		if((changed&0x0002)!=0) {
			maxHp = reader.readInt();
		}
		if((changed&0x0004 )!=0) {
			mp = reader.readInt();
		}
		if((changed&0x0008)!=0) {
			maxMp = reader.readInt();
		}
		if((changed&0x0010)!=0) {
			level2 = reader.readInt();
			tickThreshold = FixedPoint.fromThousandths(level2);
			hitCount = 0;
		}
		if((changed&0x0020)!=0) {
			moveSpeed = reader.readInt();
		}
		notifyListeners();
		// A positive hp lifts the player out of state 3.
		if(hp>0 && actionState == 3) {
			setState(1);
		}
	}

	public final void forceTeleportTimeout() {
		// 0x708 * 0x100 = 460800, far above the 1280 limit checked in update.
		damageAccum = 0x708*0x100;
	}

	public final void hidePath() {
		// Only marks the route; draw clears it on the next frame.
		if(path2!=null && !path2.isEmpty()) {
			pathHidden = false;
		}
	}

	public final boolean isStatusNormal() {
		// True only when selectState is -1 or 3.
		if(selectState != -1 && selectState != 3) {
			return false;
		}
		return true;
	}

	public final void drawReadingBar(Graphics g) {
		if (actionState == 7) {
			GameMap map=GameMap.getInstance();
			g.setColor(0x00);
			// The bar sits 25 left of and 7 below the player; colour 0 covers the unfinished part,
			// so at progress 256 and scale 1 it starts at 7 + 19 and is 19 wide.
			int rx = (position.x.toInt()-map.cameraX - 0x19)*GameConfig.scale;
			int ry = (position.y.toInt()-map.cameraY + 0x07)*GameConfig.scale;
			g.translate(rx,ry);
			teleportEffect.drawAtWithFlags(g, 0, 0, 0);
			int strokeWidth = 3;
			g.fillRect(0x7+(progress*39*GameConfig.scale/512), strokeWidth-1, (512-progress)*
					39*GameConfig.scale/512, strokeWidth);
			g.translate(-rx,-ry);
		}
	}

	public final void castSkill(int action, int x, int y, int skill, int victimId, int targetType, int castFlags) {
		// After a persistent effect, idleTime is set to tickThreshold minus fromThousandths(1000),
		// at least 0, so the next plain attack waits that last part.
		super.onHit(action, x, y, skill, victimId, targetType, castFlags);
		hitCount=0;
		EffectInfo effect;
        if ((effect=EffectInfo.getInstance(skill)) != null && effect.persistent) {
        	idleTime=tickThreshold-FixedPoint.fromThousandths(1000);
        	idleTime=Math.max(0, idleTime);
        }
	}

	public final void drawChargeBar(Graphics g) {
        if(chargeBar.isStarted()) {
        	GameMap map=GameMap.getInstance();
            g.setColor(0);
            int rx = (position.x.toInt()-map.cameraX - 0x19)*GameConfig.scale;
            int ry = (position.y.toInt()-map.cameraY + 0x07)*GameConfig.scale;
            g.translate(rx,ry);
            chargeEffect.drawAtWithFlags(g, 0, 0, 0);
            // Same placement as the reading bar, 37 wide, scaled by elapsed time out of chargeMax;
            // a full bar stops the timer.
            int time = Util.clamp(0,chargeBar.getElapsed(),chargeMax);
			int strokeWidth = 3;
			g.fillRect(0x7+(time*37*GameConfig.scale/chargeMax), (strokeWidth*2), (chargeMax-time)*
					37*GameConfig.scale/chargeMax, strokeWidth);
            g.translate(-rx,-ry);
            if(time>=chargeMax) {
            	chargeBar.stop();
            }
        }
    }

	public final void drawCastBar(Graphics g) {
		// Shows only while charging in subState 52, spanning from chargeThreshold to maxCharge.
		if(hitCount>chargeThreshold
			&& actionState == 2 && subState == 52) {
			GameMap map=GameMap.getInstance();
			g.setColor(0);
			int rx = (position.x.toInt()-map.cameraX - 0x19)*GameConfig.scale;
	        int ry = (position.y.toInt()-map.cameraY + 0x07)*GameConfig.scale;
	        g.translate(rx,ry);
	        chargeEffect.drawAtWithFlags(g, 0, 0, 0);
	        int time = hitCount-chargeThreshold;
	        int max = maxCharge - chargeThreshold;
			int strokeWidth = 3;
			g.fillRect(0x7+(time*37/max), (strokeWidth*2), (max-time)*
                    37/max, strokeWidth);
	        g.translate(-rx, -ry);
		}
	}

	public final void mountHorse(short x, short y, short action, int bag, int slot) {
		Item goods;
		// The bonuses of the previous mount item are removed first, then the new item's hp and
		// defence bonuses are added and hp is clamped.
		if((goods = Inventory.getInstance().findReadyItem())!=null) {
			resetEquipment();
		}
		goods = Inventory.getInstance().getItem(slot);
		if (goods != null) {
			goods.beingRidden = true;
            maxHp += goods.hpBonus;
            hp = Util.clamp(0, hp, maxHp);
            owner.defense+=goods.physDef;
            owner.magicDefense+=goods.magicDef;
            UiManager.getInstance().notifyScreens(this);
		}
		// The new slot becomes the only ready one; the player drops to search and idle before the
		// base class mounts.
		QuickSlot.clearReady();
		QuickSlot.markReady(bag, slot);
		setSubMode(0);
		setState(1);
		super.mountHorse(x, y, action, bag, slot);
	}

	public final void resetEquipment() {
		if(horseSprite!=null) {
			// Releases the horse sprite, then faces the body animation left by flipping animation
			// 1 for direction 3.
			Sprite.release(horseSprite.sprite.name, horseSprite.sprite.level);
			horseSprite = null;
		}
		int index = (direction == 0x3)?0x1:direction;
		body.setAnimation(0x0 + index);
		body.setFlag((byte) 0x1, direction == 0x3);
        Item goods;
        // Reverses exactly the ready item's bonuses, including moveSpeed, and clamps hp to the new
        // maximum.
        if((goods = Inventory.getInstance().findReadyItem())!=null) {
        	goods.beingRidden=false;
        	moveSpeed -= goods.moveSpeed;
            maxHp -= goods.hpBonus;
            hp = Util.clamp(0, hp, maxHp);
            owner.defense-=goods.physDef;
            owner.magicDefense-=goods.magicDef;
        }
        QuickSlot.clearReady();
	}

	public final void copyFrom(PlayerInfo source) {
		// Ranges are copied after setRole, so they win even on screens where setRole skips loading
		// them.
		unitType = source.unitType;
		attributes = source.attributes;
		slot = source.slot;
		label = source.label;
		level = source.level;
		animId = source.animId;
		setDirection(0x1);
		setState(1);
		setRole(source.unitType, 0x0, source.animId);
		outOfCombat = false;
		attackRange = source.attackRange;
		chaseRange = source.chaseRange;
	}
	
    public final void onCommand(byte command) {
        // Command 7 reports the position at once if it has changed since the last report.
        if (command == 7 && !position.isAt(lastX, lastY)) {
            recordMove(true);
        }
    }

    // 当前武器过期。
	public final void onItemChanged(Item goods) {
		Item current;
		// Only an item of catalogType 7 that is the ready mount dismounts the player and shows an
		// error.
		if (goods.catalogType == 7 && (current = Inventory.getInstance().findReadyItem()) == goods) {
            resetEquipment();
            UiManager.showError("物品已过期!");
        }
	}
}
