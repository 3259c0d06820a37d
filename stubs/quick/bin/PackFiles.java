// Stand-in for Quick-Cocos2d-x's resource packer (bin/pack_files.sh), which no registry serves.
// Only what PackageTheme calls: -i IN -o OUT -ek KEY -es SIGN [-x .ext1,.ext2]
// Each file under IN (or IN itself) goes to the same relative path under OUT (or OUT itself):
// a file whose extension is listed after -x is copied as it is, any other is written as SIGN followed
// by its XXTEA cipher text under KEY (cut or zero-padded to 16 bytes; 32-bit little-endian words,
// the last word holding the plain length).
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PackFiles {

	public static void main(String[] args) throws Exception {
		Map<String, String> options = new HashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			options.put(args[i], args[i + 1]);
		}
		File in = new File(String.valueOf(options.get("-i")));
		if (!in.exists()) {
			System.err.println("pack_files: no input " + in);
			System.exit(1);
		}
		int[] key = words(Arrays.copyOf(options.getOrDefault("-ek", "").getBytes(StandardCharsets.UTF_8), 16));
		byte[] sign = options.getOrDefault("-es", "").getBytes(StandardCharsets.UTF_8);
		List<String> excluded = Arrays.asList(options.getOrDefault("-x", "").split(","));
		pack(in, new File(options.get("-o")), key, sign, excluded);
	}

	static void pack(File in, File out, int[] key, byte[] sign, List<String> excluded) throws Exception {
		if (in.isDirectory()) {
			for (File child : in.listFiles()) {
				pack(child, new File(out, child.getName()), key, sign, excluded);
			}
			return;
		}
		out.getParentFile().mkdirs();
		byte[] data = Files.readAllBytes(in.toPath());
		String name = in.getName();
		if (name.contains(".") && excluded.contains(name.substring(name.lastIndexOf('.')))) {
			Files.write(out.toPath(), data);
			return;
		}
		int[] v = words(Arrays.copyOf(data, (data.length / 4 + 2) * 4));
		v[v.length - 1] = data.length;
		encrypt(v, key);
		ByteBuffer buffer = ByteBuffer.allocate(sign.length + v.length * 4).order(ByteOrder.LITTLE_ENDIAN);
		buffer.put(sign).asIntBuffer().put(v);
		Files.write(out.toPath(), buffer.array());
	}

	static int[] words(byte[] bytes) {
		int[] v = new int[bytes.length / 4];
		ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN).asIntBuffer().get(v);
		return v;
	}

	// XXTEA (Corrected Block TEA) encryption of v in place; v holds at least two words
	static void encrypt(int[] v, int[] k) {
		int n = v.length, sum = 0, z = v[n - 1], y;
		for (int rounds = 6 + 52 / n; rounds > 0; rounds--) {
			sum += 0x9E3779B9;
			int e = (sum >>> 2) & 3;
			for (int p = 0; p < n; p++) {
				y = v[(p + 1) % n];
				z = v[p] += (((z >>> 5) ^ (y << 2)) + ((y >>> 3) ^ (z << 4))) ^ ((sum ^ y) + (k[(p & 3) ^ e] ^ z));
			}
		}
	}
}
