/*
 * Runs PackageTheme as a separate Java process inside a temporary directory and checks what it
 * leaves behind: a config template on a first run, refusal of an unparsable config, and per-theme
 * resource folders, packages.json and zipped .aac assets. The last test calls ZipUtil directly.
 */
package com.pt.theme;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import com.alibaba.fastjson.JSONObject;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipFile;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class PackageThemeTest {

	@TempDir
	File dir;

	// 在目录dir中以独立的java进程运行程序（最多60秒），返回其全部输出
	static String run(File dir) throws Exception {
		ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "com.pt.theme.PackageTheme");
		// The log sits next to dir, not inside it, so the program's directory stays untouched; the
		// broken-config test counts on exactly one entry there.
		File log = new File(dir + ".log");
		// Output goes to a file rather than a pipe, so the child cannot stall on a full pipe when
		// the packer script prints its 100000 lines.
		Process process = builder.directory(dir).redirectErrorStream(true).redirectOutput(log).start();
		if (!process.waitFor(60, TimeUnit.SECONDS)) {
			// After a timeout the process is killed and whatever it logged is still returned, so
			// the assertions fail instead of the test hanging.
			process.destroyForcibly().waitFor();
		}
		String output = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		log.delete();
		return output;
	}

	static byte[] read(InputStream in) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
		in.close();
		return out.toByteArray();
	}

	static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void firstRunWritesEmptyConfigAndBrokenConfigIsRefused() throws Exception {
		assertTrue(run(dir).contains("请补全配置信息！"));
		JSONObject config = JSONObject.parseObject(Utils.readFile(new File(dir, "config.json")));
		assertEquals(7, config.size());
		for (String key : new String[] { "resourcePath", "tmpRootPath", "tmp2RootPath", "zipRootPath", "outPutPath",
				"packageFilePath", "quick_root" }) {
			assertEquals("", config.getString(key));
		}

		File broken = new File(dir, "broken");
		write(new File(broken, "config.json"), "not json");
		assertTrue(run(broken).contains("解析配置文件失败！"));
		// Only the bad config.json remains: a parse failure must neither rewrite it nor create
		// anything else.
		assertEquals(1, broken.list().length);
	}

	@Test
	public void packagesEachThemeAndSkipsFolderWithoutJson() throws Exception {
		File res = new File(dir, "res");
		File out = new File(dir, "out");
		String[] files = { "cards.plist", "color2.cardcolor", "particle/p.plist", "theme/t.png", "cardstyle/s.png",
				"cardBack/b.png", "bg.png", "icon/mipmap-hdpi/ic.png" };
		for (String theme : new String[] { "a", "b" }) {
			// The appName holds a dollar sign, which must reach strings.xml literally, as checked
			// below.
			write(new File(res, theme + "/theme_" + theme + ".json"), "{\"cardPlist\":\"cards.plist\",\"faceIndex\":\"2\","
					+ "\"key\":\"" + theme + "\",\"appName\":\"App $" + theme + "\"}");
			for (String name : files) {
				write(new File(res, theme + "/" + name), name + theme);
			}
		}
		// Folder c has no theme json and must be reported and skipped; the .DS_Store file at the
		// top level must not end up as a theme either.
		write(new File(res, "c/bg.png"), "c");
		write(new File(res, ".DS_Store"), "");
		String appName = "<string name=\"app_name\">Soccer Theme</string>";
		write(new File(out, "resDefault/values/strings.xml"), appName);
		write(new File(out, "resDefault/values-de/values-de.xml"), appName);
		// 输出很多的卡牌plist加密脚本
		File packFile = new File(dir, "pack_file.sh");
		// Paths are made absolute because the program runs with dir as its working directory; exec
		// hands every argument on to the script under stubs.
		write(packFile, "#!/bin/bash\nseq 100000\nexec " + new File("stubs/pack_file.sh").getAbsolutePath() + " \"$@\"\n");
		packFile.setExecutable(true);
		JSONObject config = new JSONObject();
		config.put("resourcePath", res.getPath());
		config.put("tmpRootPath", dir + "/tmp");
		config.put("tmp2RootPath", dir + "/tmp2");
		config.put("zipRootPath", dir + "/zip");
		config.put("outPutPath", out.getPath());
		config.put("packageFilePath", out + "/packages.json");
		config.put("quick_root", new File("stubs/quick").getAbsolutePath());
		write(new File(dir, "config.json"), config.toString());

		String output = run(dir);

		assertTrue(output.contains("[c]主题配置文件解析失败！"), output);
		// Each theme key maps to its name and the res_ and assets_ folder names derived from it,
		// e.g. theme a gives res_a and assets_a.
		assertEquals(JSONObject.parseObject("{\"theme\":{"
				+ "\"com.hipanda.solitaire.theme.a\":{\"name\":\"a\",\"resDir\":\"res_a\",\"assetsDir\":\"assets_a\"},"
				+ "\"com.hipanda.solitaire.theme.b\":{\"name\":\"b\",\"resDir\":\"res_b\",\"assetsDir\":\"assets_b\"}}}"),
				JSONObject.parseObject(Utils.readFile(new File(out, "packages.json"))));
		for (String theme : new String[] { "a", "b" }) {
			File resDir = new File(out, "res_" + theme);
			assertEquals(appName.replace("Soccer Theme", "App $" + theme), Utils.readFile(new File(resDir, "values/strings.xml")));
			assertEquals(appName.replace("Soccer Theme", "App $" + theme), Utils.readFile(new File(resDir, "values-de/values-de.xml")));
			// bg.png lands in drawable, and the contents of icon/mipmap-hdpi land directly under
			// the res folder.
			assertTrue(new File(resDir, "drawable/bg.png").isFile());
			assertTrue(new File(resDir, "mipmap-hdpi/ic.png").isFile());
			assertTrue(Utils.readFile(new File(dir, "tmp/" + theme + "/UI_Resources/cards.plist")).startsWith("XXTEA"));

			ZipFile zip = new ZipFile(new File(out, "assets_" + theme + "/" + theme + ".aac"));
			String json = "theme_" + theme + ".json";
			// The theme json and the color2.cardcolor file are stored unchanged, while the files
			// checked next are encrypted: they start with the XXTEA sign and no longer contain
			// their plain text.
			assertArrayEquals(Files.readAllBytes(new File(res, theme + "/" + json).toPath()),
					read(zip.getInputStream(zip.getEntry("UI_Resources/" + json))));
			assertArrayEquals(("color2.cardcolor" + theme).getBytes(StandardCharsets.UTF_8),
					read(zip.getInputStream(zip.getEntry("UI_Resources/color2.cardcolor"))));
			for (String name : new String[] { "UI_Resources/cards.plist", "UI_Resources/theme/t.png", "particle/p.plist" }) {
				String packed = new String(read(zip.getInputStream(zip.getEntry(name))), StandardCharsets.ISO_8859_1);
				assertTrue(packed.startsWith("XXTEA"), name);
				assertFalse(packed.contains(name.replace("UI_Resources/", "") + theme), name);
			}
			zip.close();
		}
	}

	@Test
	public void zipOfMissingFolderFailsSoThatTheThemeIsSkipped() {
		try {
			// A missing source must throw before the archive is opened, leaving no .aac file.
			ZipUtil.fileToZip(dir + "/missing", dir + "/missing.aac");
			fail();
		} catch (IOException e) {
			assertFalse(new File(dir, "missing.aac").exists());
		}
	}
}
