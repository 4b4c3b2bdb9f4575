/*
 * Renders a static, scrollable reference page of example photo tags grouped into six dimensions.
 * TagReferenceGuideScreen lays out an intro paragraph and then calls the private
 * TagDimensionSection once per dimension, passing a localized title and a hard-coded list of
 * example lines. It ends with a tinted tip box. The screen keeps no state beyond its scroll
 * position. The example lines are literals rather than string resources, so only the intro, titles
 * and tip follow the device language.
 */
package com.galranix.app.ui.common

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galranix.app.R

@Composable
fun TagReferenceGuideScreen(onBack: () -> Unit) {
    // verticalScroll is applied before padding, so the 16 dp and 12 dp insets sit inside the
    // scrollable content and scroll away with it instead of forming a fixed frame.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 12.dp)
    ) {
        Text(
            text = stringResource(R.string.guide_tag_intro),
            fontSize = 14.sp,
            lineHeight = 22.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The gaps follow a fixed pattern: 16 dp after the intro, 12 dp between dimensions, 16 dp
        // before the tip and 32 dp at the very end.
        Spacer(modifier = Modifier.height(16.dp))

        // 第一维度：人与关系
        TagDimensionSection(
            stringResource(R.string.guide_tag_dimension_person),
            listOf(
                "👨‍👩‍👧‍👦 家庭成员：爸爸、妈妈、孩子、伴侣、娃、闺女、老婆",
                "👥 社交圈：闺蜜、死党、同事、同学、老师",
                "🐱 特定对象：自拍、合照、路人、偶像、张学友、成龙、咪咪、旺财",
                "📍 地点：北京、家、公司、学校、健身房、沃尔玛、海边、山顶、东方明珠、故宫",
                "⏰ 时间：2026、初冬、春节、情人节、大学时代、蜜月、清晨、日落、雨天"
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 第二维度：事件与活动
        TagDimensionSection(
            stringResource(R.string.guide_tag_dimension_event),
            listOf(
                "🎉 聚会庆祝：生日派对、婚礼、年会、聚餐、K歌、野餐",
                "🚗 出行旅游：自驾游、穷游、度假、逛展、探店、打卡",
                "🏃 运动健身：跑步、瑜伽、滑雪、潜水、爬山、球类运动",
                "🎓 人生大事：毕业、入职、升职、退休、买房、买车、考驾照",
                "📋 工作事务：项目方案、会议纪要、培训笔记、合同存档、待办事项"
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 第三维度：物体与物品
        TagDimensionSection(
            stringResource(R.string.guide_tag_dimension_object),
            listOf(
                "🍜 美食：火锅、烧烤、甜点、奶茶、日料、红烧肉、家常菜、路边摊",
                "🌲 自然：鲜花、多肉、大树、草地、樱花、黄河、泰山、老家窑洞",
                "🐕 动物：猫、狗、鸟类、金鱼、野生动物",
                "👔 随身物品：新衣服、鞋子、包包、新车、相机、手机、身份证、银行卡",
                "🏗️ 办公物品：公章、铲车、打印机、南水北调、京沪高铁",
                "📄 凭证文件：招标书、发票、出库单、保险单、燃气缴费单"
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 第四维度：视觉与风格
        TagDimensionSection(
            stringResource(R.string.guide_tag_dimension_visual),
            listOf(
                "🎭 风格与氛围：温馨、搞笑、治愈、孤独、浪漫、复古、胶片感、极简、小清新、黑白",
                "📐 构图与视角：特写、全景、自拍、他拍、俯拍、仰拍、背影、逆光、夜景、剪影",
                "🎨 颜色：红色系、蓝色系、绿色系、黑白、高饱和度、莫兰迪色"
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 第五维度：管理与属性
        TagDimensionSection(
            stringResource(R.string.guide_tag_dimension_manage),
            listOf(
                "📁 内容属性：美好瞬间、精选照片、值得打印、截图、证件照、发票、聊天记录、表情包、壁纸、收藏",
                "📌 处理状态：待修图、待剪辑、待发朋友圈、待删除",
                "🔒 隐私：私密、家庭共享"
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        // 第六维度：主题元素
        TagDimensionSection(
            stringResource(R.string.guide_tag_dimension_theme),
            listOf(
                "💝 概念：友谊、爱情、奋斗、成长、离别、重逢、金句、哲理",
                "📚 爱好：阅读、绘画、乐器、手账、园艺",
                "☀️ 天气：下雨、下雪、彩虹、雾霾、大风"
            )
        )

        Spacer(modifier = Modifier.height(16.dp))

        // 提示
        Surface(
            modifier = Modifier.fillMaxWidth(),
            color = MaterialTheme.colorScheme.primaryContainer.copy(alpha = 0.2f),
            shape = MaterialTheme.shapes.small
        ) {
            Text(
                text = stringResource(R.string.guide_tag_tip),
                modifier = Modifier.padding(12.dp),
                fontSize = 12.sp,
                lineHeight = 18.sp,
                color = MaterialTheme.colorScheme.primary
            )
        }

        // This trailing spacer adds 32 dp of empty space below the tip, so the page's scrollable
        // height extends past the tip box.
        Spacer(modifier = Modifier.height(32.dp))
    }
}

/**
 * Draws one dimension as a medium-weight title in the primary colour, a 4 dp gap, then one Text
 * per item. Each item is indented 8 dp from the start with 1 dp above and below. An empty list
 * produces only the title.
 */
@Composable
private fun TagDimensionSection(title: String, items: List<String>) {
    Column(modifier = Modifier.fillMaxWidth()) {
        Text(
            text = title,
            fontSize = 16.sp,
            fontWeight = FontWeight.Medium,
            color = MaterialTheme.colorScheme.primary
        )
        Spacer(modifier = Modifier.height(4.dp))
        // forEach composes every item eagerly, in list order, inside the Column. No lazy list is
        // used, so all lines exist at once.
        items.forEach { item ->
            Text(
                text = item,
                fontSize = 12.sp,
                lineHeight = 20.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(start = 8.dp, top = 1.dp, bottom = 1.dp)
            )
        }
    }
}
