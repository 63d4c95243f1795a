/*
 * Models one city of the catalog and holds the catalog itself as one raw string. City turns the
 * spaced syllables it is built with into two lowercase search keys, the joined pinyin and the
 * syllable initials, and stores letter and name unchanged. CITY_CATALOG has one city per line and
 * starts and ends with a line break, so splitting it on line breaks yields an empty first and last
 * entry. Pinyin is not unique: fu zhou, su zhou, tai zhou, yi chun and yu lin each name two
 * cities, so only name tells those entries apart.
 */
package com.pritarel.app.ui.customer.city

/** 目录中的一个城市；构造时的 pinyin 为空格分隔的音节，[pinyin] 为连写，[initials] 为各音节首字母。 */
class City(pinyin: String, val letter: Char, val name: String) {
    /**
     * Removes every space, so "a ke su di qu" becomes "akesudiqu". The catalog is ordered by this
     * joined form, not the spaced one. "ba yan nao er" follows "bao tou" because "bayannaoer"
     * sorts after "baotou", though "ba " would sort before "bao". ü is written v, as in "lv
     * liang", which therefore follows "lu zhou".
     */
    val pinyin: String = pinyin.replace(" ", "")
    /**
     * Here pinyin is the constructor parameter, which shadows the property inside initializers, so
     * it still has its spaces. Reading the joined property instead would give a single initial.
     * For example, "a ke su di qu" gives "aksdq". Consecutive spaces produce empty pieces whose
     * take(1) is empty and adds nothing, and an empty argument gives empty initials.
     */
    val initials: String = pinyin.split(' ').joinToString("") { it.take(1) }
}

/** 地级行政区（含直辖市、地区、盟、自治州）及港澳台，每行 "首字母|拼音音节|名称"，按拼音排序。 */
internal const val CITY_CATALOG = """
A|a ba zang zu qiang zu zi zhi zhou|阿坝藏族羌族自治州
A|a ke su di qu|阿克苏地区
A|a la shan meng|阿拉善盟
A|a le tai di qu|阿勒泰地区
A|a li di qu|阿里地区
A|an kang|安康
A|an qing|安庆
A|an shan|鞍山
A|an shun|安顺
A|an yang|安阳
A|ao men|澳门
B|bai cheng|白城
B|bai se|百色
B|bai shan|白山
B|bai yin|白银
B|bao ding|保定
B|bao ji|宝鸡
B|bao shan|保山
B|bao tou|包头
B|ba yan nao er|巴彦淖尔
B|ba yin guo leng meng gu zi zhi zhou|巴音郭楞蒙古自治州
B|ba zhong|巴中
B|bei hai|北海
B|bei jing|北京
B|beng bu|蚌埠
B|ben xi|本溪
B|bi jie|毕节
B|bin zhou|滨州
B|bo er ta la meng gu zi zhi zhou|博尔塔拉蒙古自治州
B|bo zhou|亳州
C|cang zhou|沧州
C|chang chun|长春
C|chang de|常德
C|chang du|昌都
C|chang ji hui zu zi zhi zhou|昌吉回族自治州
C|chang sha|长沙
C|chang zhi|长治
C|chang zhou|常州
C|chao yang|朝阳
C|chao zhou|潮州
C|cheng de|承德
C|cheng du|成都
C|chen zhou|郴州
C|chi feng|赤峰
C|chi zhou|池州
C|chong qing|重庆
C|chong zuo|崇左
C|chu xiong yi zu zi zhi zhou|楚雄彝族自治州
C|chu zhou|滁州
D|da lian|大连
D|da li bai zu zi zhi zhou|大理白族自治州
D|dan dong|丹东
D|dan zhou|儋州
D|da qing|大庆
D|da tong|大同
D|da xing an ling di qu|大兴安岭地区
D|da zhou|达州
D|de hong dai zu jing po zu zi zhi zhou|德宏傣族景颇族自治州
D|de yang|德阳
D|de zhou|德州
D|ding xi|定西
D|di qing zang zu zi zhi zhou|迪庆藏族自治州
D|dong guan|东莞
D|dong ying|东营
E|e er duo si|鄂尔多斯
E|en shi tu jia zu miao zu zi zhi zhou|恩施土家族苗族自治州
E|e zhou|鄂州
F|fang cheng gang|防城港
F|fo shan|佛山
F|fu shun|抚顺
F|fu xin|阜新
F|fu yang|阜阳
F|fu zhou|抚州
F|fu zhou|福州
G|gan nan zang zu zi zhi zhou|甘南藏族自治州
G|gan zhou|赣州
G|gan zi zang zu zi zhi zhou|甘孜藏族自治州
G|guang an|广安
G|guang yuan|广元
G|guang zhou|广州
G|gui gang|贵港
G|gui lin|桂林
G|gui yang|贵阳
G|guo luo zang zu zi zhi zhou|果洛藏族自治州
G|gu yuan|固原
H|ha er bin|哈尔滨
H|hai bei zang zu zi zhi zhou|海北藏族自治州
H|hai dong|海东
H|hai kou|海口
H|hai nan zang zu zi zhi zhou|海南藏族自治州
H|hai xi meng gu zu zang zu zi zhi zhou|海西蒙古族藏族自治州
H|ha mi|哈密
H|han dan|邯郸
H|hang zhou|杭州
H|han zhong|汉中
H|he bi|鹤壁
H|he chi|河池
H|he fei|合肥
H|he gang|鹤岗
H|hei he|黑河
H|heng shui|衡水
H|heng yang|衡阳
H|he tian di qu|和田地区
H|he yuan|河源
H|he ze|菏泽
H|he zhou|贺州
H|hong he ha ni zu yi zu zi zhi zhou|红河哈尼族彝族自治州
H|huai an|淮安
H|huai bei|淮北
H|huai hua|怀化
H|huai nan|淮南
H|huang gang|黄冈
H|huang nan zang zu zi zhi zhou|黄南藏族自治州
H|huang shan|黄山
H|huang shi|黄石
H|hu he hao te|呼和浩特
H|hui zhou|惠州
H|hu lu dao|葫芦岛
H|hu lun bei er|呼伦贝尔
H|hu zhou|湖州
J|jia mu si|佳木斯
J|ji an|吉安
J|jiang men|江门
J|jiao zuo|焦作
J|jia xing|嘉兴
J|jia yu guan|嘉峪关
J|jie yang|揭阳
J|ji lin|吉林
J|ji nan|济南
J|jin chang|金昌
J|jin cheng|晋城
J|jing de zhen|景德镇
J|jing men|荆门
J|jing zhou|荆州
J|jin hua|金华
J|ji ning|济宁
J|jin zhong|晋中
J|jin zhou|锦州
J|jiu jiang|九江
J|jiu quan|酒泉
J|ji xi|鸡西
K|kai feng|开封
K|ka shi di qu|喀什地区
K|ke la ma yi|克拉玛依
K|ke zi le su ke er ke zi zi zhi zhou|克孜勒苏柯尔克孜自治州
K|kun ming|昆明
L|lai bin|来宾
L|lang fang|廊坊
L|lan zhou|兰州
L|la sa|拉萨
L|le shan|乐山
L|liang shan yi zu zi zhi zhou|凉山彝族自治州
L|lian yun gang|连云港
L|liao cheng|聊城
L|liao yang|辽阳
L|liao yuan|辽源
L|li jiang|丽江
L|lin cang|临沧
L|lin fen|临汾
L|lin xia hui zu zi zhi zhou|临夏回族自治州
L|lin yi|临沂
L|lin zhi|林芝
L|li shui|丽水
L|liu pan shui|六盘水
L|liu zhou|柳州
L|long nan|陇南
L|long yan|龙岩
L|lou di|娄底
L|lu an|六安
L|luo he|漯河
L|luo yang|洛阳
L|lu zhou|泸州
L|lv liang|吕梁
M|ma an shan|马鞍山
M|mao ming|茂名
M|mei shan|眉山
M|mei zhou|梅州
M|mian yang|绵阳
M|mu dan jiang|牡丹江
N|nan chang|南昌
N|nan chong|南充
N|nan jing|南京
N|nan ning|南宁
N|nan ping|南平
N|nan tong|南通
N|nan yang|南阳
N|na qu|那曲
N|nei jiang|内江
N|ning bo|宁波
N|ning de|宁德
N|nu jiang li su zu zi zhi zhou|怒江傈僳族自治州
P|pan jin|盘锦
P|pan zhi hua|攀枝花
P|ping ding shan|平顶山
P|ping liang|平凉
P|ping xiang|萍乡
P|pu er|普洱
P|pu tian|莆田
P|pu yang|濮阳
Q|qian dong nan miao zu dong zu zi zhi zhou|黔东南苗族侗族自治州
Q|qian nan bu yi zu miao zu zi zhi zhou|黔南布依族苗族自治州
Q|qian xi nan bu yi zu miao zu zi zhi zhou|黔西南布依族苗族自治州
Q|qing dao|青岛
Q|qing yang|庆阳
Q|qing yuan|清远
Q|qin huang dao|秦皇岛
Q|qin zhou|钦州
Q|qi qi ha er|齐齐哈尔
Q|qi tai he|七台河
Q|quan zhou|泉州
Q|qu jing|曲靖
Q|qu zhou|衢州
R|ri ka ze|日喀则
R|ri zhao|日照
S|san men xia|三门峡
S|san ming|三明
S|san sha|三沙
S|san ya|三亚
S|shang hai|上海
S|shang luo|商洛
S|shang qiu|商丘
S|shang rao|上饶
S|shan nan|山南
S|shan tou|汕头
S|shan wei|汕尾
S|shao guan|韶关
S|shao xing|绍兴
S|shao yang|邵阳
S|shen yang|沈阳
S|shen zhen|深圳
S|shi jia zhuang|石家庄
S|shi yan|十堰
S|shi zui shan|石嘴山
S|shuang ya shan|双鸭山
S|shuo zhou|朔州
S|si ping|四平
S|song yuan|松原
S|sui hua|绥化
S|sui ning|遂宁
S|sui zhou|随州
S|su qian|宿迁
S|su zhou|宿州
S|su zhou|苏州
T|ta cheng di qu|塔城地区
T|tai an|泰安
T|tai wan|台湾
T|tai yuan|太原
T|tai zhou|台州
T|tai zhou|泰州
T|tang shan|唐山
T|tian jin|天津
T|tian shui|天水
T|tie ling|铁岭
T|tong chuan|铜川
T|tong hua|通化
T|tong liao|通辽
T|tong ling|铜陵
T|tong ren|铜仁
T|tu lu fan|吐鲁番
W|wei fang|潍坊
W|wei hai|威海
W|wei nan|渭南
W|wen shan zhuang zu miao zu zi zhi zhou|文山壮族苗族自治州
W|wen zhou|温州
W|wu hai|乌海
W|wu han|武汉
W|wu hu|芜湖
W|wu lan cha bu|乌兰察布
W|wu lu mu qi|乌鲁木齐
W|wu wei|武威
W|wu xi|无锡
W|wu zhong|吴忠
W|wu zhou|梧州
X|xia men|厦门
X|xi an|西安
X|xiang gang|香港
X|xiang tan|湘潭
X|xiang xi tu jia zu miao zu zi zhi zhou|湘西土家族苗族自治州
X|xiang yang|襄阳
X|xian ning|咸宁
X|xian yang|咸阳
X|xiao gan|孝感
X|xi lin guo le meng|锡林郭勒盟
X|xing an meng|兴安盟
X|xing tai|邢台
X|xi ning|西宁
X|xin xiang|新乡
X|xin yang|信阳
X|xin yu|新余
X|xin zhou|忻州
X|xi shuang ban na dai zu zi zhi zhou|西双版纳傣族自治州
X|xuan cheng|宣城
X|xu chang|许昌
X|xu zhou|徐州
Y|ya an|雅安
Y|yan an|延安
Y|yan bian chao xian zu zi zhi zhou|延边朝鲜族自治州
Y|yan cheng|盐城
Y|yang jiang|阳江
Y|yang quan|阳泉
Y|yang zhou|扬州
Y|yan tai|烟台
Y|yi bin|宜宾
Y|yi chang|宜昌
Y|yi chun|伊春
Y|yi chun|宜春
Y|yi li ha sa ke zi zhi zhou|伊犁哈萨克自治州
Y|yin chuan|银川
Y|ying kou|营口
Y|ying tan|鹰潭
Y|yi yang|益阳
Y|yong zhou|永州
Y|yue yang|岳阳
Y|yu lin|榆林
Y|yu lin|玉林
Y|yun cheng|运城
Y|yun fu|云浮
Y|yu shu zang zu zi zhi zhou|玉树藏族自治州
Y|yu xi|玉溪
Z|zao zhuang|枣庄
Z|zhang jia jie|张家界
Z|zhang jia kou|张家口
Z|zhang ye|张掖
Z|zhang zhou|漳州
Z|zhan jiang|湛江
Z|zhao qing|肇庆
Z|zhao tong|昭通
Z|zheng zhou|郑州
Z|zhen jiang|镇江
Z|zhong shan|中山
Z|zhong wei|中卫
Z|zhou kou|周口
Z|zhou shan|舟山
Z|zhu hai|珠海
Z|zhu ma dian|驻马店
Z|zhu zhou|株洲
Z|zi bo|淄博
Z|zi gong|自贡
Z|zi yang|资阳
Z|zun yi|遵义
"""
