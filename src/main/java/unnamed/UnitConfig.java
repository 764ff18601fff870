package unnamed;

/**
 * 유닛 설정 정보를 저장하는 클래스
 * 유닛의 기본 속성과 상태를 나타낸다.
 */
public final class UnitConfig extends Scene {

    /** 유닛의 레벨 */
    public int level;

    /** 유닛의 이름 */
    public String name;

    /** 유닛의 설명 */
    public String description;

    /** 유닛의 비용 */
    public int cost;

    /** 유닛 활성화 여부 */
    public boolean enabled;

    /** 유닛 장비 착용 여부 */
    public boolean equipped;

    /** 유닛의 아이콘 식별자 */
    public String icon;

    /** 유닛의 효과 아이템 */
    public Item effect;

    /** 유닛의 태그 식별자 */
    public String tag;

    /** 유닛의 레이블 */
    public String label;

    /** 유닛 플래그 상태 */
    public boolean flag;

    /** 유닛의 수량 */
    public int count;
}
