/*
 * Formats content-package fields for display and prepares rich-text detail for showing. The
 * getters shorten values to fixed character limits, either through subStr or with their own
 * truncation. The HTML converter strips empty paragraphs and swaps inline Base64 PNG images for
 * temporary-cache URLs that carry the session CSRF ticket. getStandardLang maps a custom language
 * code to a standard one using inte_language_relation records.
 */
package kd.imsc.cc.business.utils;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.session.SessionManager;
import kd.imsc.cc.common.utils.CommonUtils;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class ResourceInfoUtil {
    /**
     * 多行输入框 显示字数
     */
    private static final int MULTIPLE_VALUE_MAX = 9;
    /**
     * 单行输入框 显示字数
     */
    private static final int SINGLE_VALUE_MAX = 6;
    /**
     * base64 标识
     */
    private static final String BASE64_HEADER = "data:image/png;base64,";

    /**
     * 适用行业， 展示第一个适用行业
     * @param industryObj   行业值信息
     * @param isSubstring   是否截取 展示
     * @return 根据展示规则，返回相应的值
     */
    public static Object getIndustry(Object industryObj, boolean isSubstring) {
        // A list yields its first element, or an empty string when the list is empty; any other
        // value is used as is.
        Object industry;
        if (industryObj instanceof List) {
            List<String> industries = (List<String>) industryObj;
            industry = industries.isEmpty() ? "" : industries.get(0);
        } else {
            industry = industryObj;
        }

        if (!isSubstring) {
            return industry;
        }
        return subStr(industry);
    }

    /**
     * 适用领域，展示前三个，用逗号分割 超过3个，展示第三个后显示...
     * @param list  领域集合
     * @return 返回符合展示规则的适用领域值
     */
    public static String getDomainFromList(List<String> list) {
        // Blank entries are dropped after the cut to three, so ["a"," ","b","c"] gives "a,b...".
        // Null input returns null.
        if (list != null) {
            if (list.size() > 3) {
                return list.subList(0, 3).stream().filter(s -> !s.trim().isEmpty()).map(String::valueOf).collect(Collectors.joining(",")) + "...";
            }
            return list
                    .stream().filter(s -> !s.trim().isEmpty())
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
        }
        return null;
    }

    /**
     * 适用领域，用逗号分割，超过9个字时截取前9个字后显示...
     * @param o     适用领域信息
     * @param isSubstring   是否截取
     * @return  按照展示规则返回
     */
    public static Object getDomain(Object o, boolean isSubstring) {
        // Joins all non-blank entries, then cuts the result to nine characters: "aa,bb,cc,dd"
        // becomes "aa,bb,cc,...". A value that is not a list gives null.
        if (o instanceof List) {
            List<String> list = (List<String>) o;
            String str = list
                    .stream().filter(s -> !s.trim().isEmpty())
                    .map(String::valueOf)
                    .collect(Collectors.joining(","));
            if (!isSubstring) {
                return str;
            }
            if (str.length() > MULTIPLE_VALUE_MAX) {
                str = str.substring(0, MULTIPLE_VALUE_MAX) + "...";
            }
            return str;
        }
        return null;
    }

    /**
     * 分类，分类名字太长 取前六个字 超过 6个 展示...
     * @param classification    分类信息
     * @param isSubstring   是否需要截取展示
     * @return 按展示规则返回
     */
    public static Object getClassification(Object classification, boolean isSubstring) {
        if (!isSubstring){
            return classification;
        }
        return subStr(classification);
    }

    /**
     * 字符串截取
     * @param value     待截取的值
     * @return 根据展示规则返回展示内容
     */
    private static Object subStr(Object value) {
        // Values that ObjectUtils.isEmpty reports as empty come back unchanged. Otherwise the
        // string form is cut to six characters, e.g. "ABCDEFGH" becomes "ABCDEF...".
        if (ObjectUtils.isEmpty(value)) {
            return value;
        }
        String s = value.toString();
        if (s.length() > SINGLE_VALUE_MAX) {
            s = s.substring(0, SINGLE_VALUE_MAX) + "...";
        }
        return s;
    }

    /**
     * 内容包详情 具体描述中去除空段落，并将base64图片转换为临时文件地址
     * @param detail 具体描述
     * @return 转换后内容信息
     */
    public static String convertFromBase64Image(String detail) {
        if (StringUtils.isEmpty(detail)) {
            return null;
        }
        Document doc = Jsoup.parse(detail, "UTF-8");
        // A paragraph counts as empty only when it has no text and no child elements. Removing
        // getAllElements drops the paragraph along with its descendants.
        Elements select = doc.select("body").select("p");
        for (Element element : select) {
            String text = element.text();
            Elements children = element.children();
            if ("".equals(text) && (children == null || children.isEmpty())) {
                element.getAllElements().remove();
            }
        }

        Elements images = doc.getElementsByTag("img");

        for (Element img : images) {
            String base64Data = img.attr("src");

            // Only PNG data URIs with exactly this prefix are replaced; other sources, including
            // other image types, are kept.
            if (base64Data.startsWith(BASE64_HEADER)) {
                base64Data = base64Data.substring(StringUtils.length(BASE64_HEADER));

                String url = getUrlByImageBase64(base64Data);

                img.attr("src", url);

            }
        }
        // outerHtml returns the whole parsed document, including the html, head and body wrappers
        // Jsoup adds around a fragment.
        return doc.outerHtml();
    }

    /**
     * 图片保存到临时文件缓存，返回带票据的访问地址
     */
    private static String getUrlByImageBase64(String base64Data) {

        Base64.Decoder decoder = Base64.getDecoder();

        // A random UUID without hyphens gives a 32-character name, which is stored with a .jpg
        // suffix even though the data came from a PNG URI. The value 300 is passed as the cache
        // timeout argument.
        String uuid = UUID.randomUUID().toString().replace("-", "");

        String fullUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsFullUrl(uuid
                + ".jpg", decoder.decode(base64Data), 300);
        RequestContext requestContext = RequestContext.get();
        // The image is already cached at this point. Without a request context the caller gets an
        // empty string, and the img src becomes empty.
        if (requestContext == null) {
            return "";
        }

        return fullUrl + "&kd_cs_ticket=" + SessionManager.getCSRFTokenValue(requestContext.getGlobalSessionId());

    }

    /**
     * 将自定义语言编码转换为对应的标准语言编码
     */
    public static String getStandardLang(String lang) {
        // Hyphens become underscores before the lookup, so "zh-CN" is matched as "zh_CN".
        if (StringUtils.isNotBlank(lang) && (lang.contains("-"))) {
            lang = lang.replace("-", "_");
        }
        // Every relation record is loaded on each call, with no filter.
        DynamicObject[] languageRelations =
                BusinessDataServiceHelper.load("inte_language_relation", "standardlan,customlan",
                        new QFilter[]{});
        List<DynamicObject> langRelationList = Arrays.asList(languageRelations);
        // Collectors.toMap throws IllegalStateException if two records share a customlan value.
        Map<String, String> customlanMap = langRelationList.stream().collect(Collectors.toMap(e -> e.getString("customlan"), e -> e.getString("standardlan")));
        String relationlang = CommonUtils.getValueIgnoreCase(customlanMap, lang);
        // A blank mapping keeps the normalized input, so an unmapped code comes back with
        // underscores in place of hyphens.
        if (StringUtils.isNotBlank(relationlang)) {
            lang = relationlang;
        }
        return lang;
    }
}
