/*
 * Decodes a packed road network and answers map queries on it. The constructor checks a 16-byte
 * header, inflates the raw-deflate body into data and reads it front to back with readPos: node
 * coordinates, node values, segments with polylines and optional shape samples, a grid of segment
 * lists, then named places. It builds a node-to-segment adjacency and segment lengths along the
 * way, then drops data. nearestSegment matches a position to a segment through the grid, and
 * heightAt interpolates along one segment.
 */
package unnamed;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public final class RoadPack {
    private static final double EARTH_RADIUS_METERS = 6_371_008.8;
    private static final double NO_SAMPLE = Double.NaN;

    public static volatile RoadPack instance;
    public static volatile boolean loadFailed;
    public static Thread loadThread;

    /**
     * Uses a flat-earth approximation on coordinates stored in 1e-5 degree units, with longitude
     * scaled by the cosine of the mean latitude. A latitude difference of 100000 units (one
     * degree) gives about 111195 m.
     */
    public static double distanceMeters(final int latA, final int lonA, final int latB, final int lonB) {
        final double firstLat = Math.toRadians(latA / 100_000.0);
        final double otherLat = Math.toRadians(latB / 100_000.0);
        final double lonDelta = Math.toRadians((lonB - lonA) / 100_000.0);
        final double y = Math.hypot(otherLat - firstLat, lonDelta * Math.cos((firstLat + otherLat) / 2.0));
        return y * EARTH_RADIUS_METERS;
    }

    // Starts loading in the background on first use; null until the pack is ready.
    public static RoadPack ensureLoaded(final Context context) {
        final RoadPack current = instance;
        // The volatile read skips the lock once a pack exists; after a failure, current is still
        // null.
        if (current != null || loadFailed) return current;
        synchronized (RoadPack.class) {
            // loadThread is not cleared here, so any later call while it is set starts nothing and
            // returns null.
            if (loadThread != null) return null;
            loadThread = new Thread(new BackgroundTask(context.getApplicationContext(), 3), "roadpack");
            loadThread.setPriority(Thread.MIN_PRIORITY);
            loadThread.start();
        }
        return null;
    }

    /**
     * Reads little-endian: bytes 01 02 00 00 give 513.
     */
    public static int readInt32(final byte[] bytes, final int offset) {
        return (bytes[offset] & 0xFF) | (bytes[offset + 1] & 0xFF) << 8
                | (bytes[offset + 2] & 0xFF) << 16 | (bytes[offset + 3] & 0xFF) << 24;
    }

    public final int segmentCount, nodeCount;
    public final int[] nodeLats, nodeLons, nodeValues, segmentStart, segmentEnd,
            pointOffsets, shapeOffsets, nodeSegmentOffsets, nodeSegmentIndex;
    public final byte[] segmentFlags;
    public final float[] segmentLengths;
    public final int[] pointLats, pointLons;
    public final short[] shapeValues;
    public final float originX, originY, cellSize;
    public final int gridCols;
    public final int[] cellKeys, cellOffsets, cellItems;
    public final int nameCount;
    public final String[] names, altNames;
    public final boolean[] flags;
    public final int[] populations, placeLats, placeLons, placeNodes, placeNodeDistances;
    public byte[] data;
    public int readPos;

    public RoadPack(final byte[] file) throws DataFormatException {
        // The header holds four magic bytes, a little-endian version at offsets 4-5 that must be
        // 3, the segment count at 8 and the inflated size at 12. Bytes 6-7 are not read.
        if (file.length < 16 || file[0] != 'B' || file[1] != 'Z' || file[2] != 'R' || file[3] != 'D')
            throw new IllegalArgumentException("not a road pack");
        final int formatVersion = (file[4] & 0xFF) | (file[5] & 0xFF) << 8;
        if (formatVersion != 3) throw new IllegalArgumentException("road pack version " + formatVersion);
        segmentCount = readInt32(file, 8);
        final int graphSize = readInt32(file, 12);
        // Caps the inflated size at 192 MiB and the segment count at 64 Mi before any array is
        // sized from them.
        if (graphSize <= 0 || graphSize > 192 << 20 || segmentCount < 0 || segmentCount > 64 << 20)
            throw new IllegalArgumentException("road pack size");

        // In nowrap mode the body is read as raw deflate, with no zlib header or checksum.
        final Inflater inflater = new Inflater(true);
        inflater.setInput(file, 16, file.length - 16);
        data = new byte[graphSize];
        int filled = 0;
        try {
            while (filled < graphSize) {
                final int count = inflater.inflate(data, filled, graphSize - filled);
                // Stops when no bytes come out and the stream has ended or input ran out, so
                // truncated input cannot loop forever; the shortfall is caught below.
                if (count == 0 && (inflater.finished() || inflater.needsInput())) break;
                filled += count;
            }
        } finally {
            // Frees the native inflater memory before the size check can throw, and also when a
            // damaged body makes inflate throw.
            inflater.end();
        }
        if (filled != graphSize) throw new IllegalArgumentException("road pack cut short");

        readPos = 0;
        // Each node's coordinates are zigzag deltas from the previous node.
        nodeCount = readVarInt();
        nodeLats = new int[nodeCount]; nodeLons = new int[nodeCount];
        nodeValues = new int[nodeCount];
        int previousLat = 0, previousLon = 0;
        for (int node = 0; node < nodeCount; node++) {
            previousLat += readZigZagInt(); previousLon += readZigZagInt();
            nodeLats[node] = previousLat; nodeLons[node] = previousLon;
        }

        // bit 0: value present, bit 1: sign of the delta, the rest: delta
        int previousValue = 0;
        for (int node = 0; node < nodeCount; node++) {
            final int gap = readVarInt();
            if ((gap & 1) != 0) {
                // Negative deltas are stored as a complement. Gap 11 is present and negative with
                // field 2, which gives -3, while gap 5 adds 1. An absent value becomes
                // Integer.MIN_VALUE and leaves previousValue unchanged.
                previousValue += (gap >>> 1 & 1) != 0 ? ~(gap >>> 2) : (gap >>> 2);
                nodeValues[node] = previousValue;
            } else nodeValues[node] = Integer.MIN_VALUE;
        }

        segmentFlags = new byte[segmentCount];
        segmentStart = new int[segmentCount]; segmentEnd = new int[segmentCount];
        pointOffsets = new int[segmentCount + 1]; shapeOffsets = new int[segmentCount + 1];
        segmentLengths = new float[segmentCount];
        // Starts by guessing 4 points and 16 shape values per segment; each array grows by half
        // again when a segment needs more.
        int[] tempPointLats = new int[segmentCount * 4], tempPointLons = new int[segmentCount * 4];
        int pointCount = 0;
        short[] tempShapeValues = new short[segmentCount * 16];
        int shapeCount = 0;
        final int[] degree = new int[nodeCount];
        int segmentStartNode = 0;
        for (int segment = 0; segment < segmentCount; segment++) {
            // Each record holds a flag byte, the start node as a zigzag delta from the previous
            // segment's start, and the end node as a delta from this start. Then come the interior
            // vertex count and the vertex deltas.
            final int flagByte = data[readPos++] & 0xFF;
            segmentFlags[segment] = (byte) flagByte;
            segmentStartNode += readZigZagInt();
            final int segmentEndNode = segmentStartNode + readZigZagInt();
            segmentStart[segment] = segmentStartNode; segmentEnd[segment] = segmentEndNode;
            final int interiorVertices = readVarInt();
            final int neededPoints = pointCount + interiorVertices + 2;
            if (neededPoints > tempPointLats.length) {
                tempPointLats = Arrays.copyOf(tempPointLats, neededPoints * 3 / 2);
                tempPointLons = Arrays.copyOf(tempPointLons, tempPointLats.length);
            }
            pointOffsets[segment] = pointCount;
            int vertexLat = nodeLats[segmentStartNode], vertexLon = nodeLons[segmentStartNode];
            tempPointLats[pointCount] = vertexLat; tempPointLons[pointCount++] = vertexLon;
            for (int vertex = 0; vertex < interiorVertices; vertex++, pointCount++) {
                vertexLat += readZigZagInt(); vertexLon += readZigZagInt();
                tempPointLats[pointCount] = vertexLat; tempPointLons[pointCount] = vertexLon;
            }
            // The last point is copied from the end node rather than reached through deltas, and
            // the length sums every polyline piece.
            tempPointLats[pointCount] = nodeLats[segmentEndNode];
            tempPointLons[pointCount++] = nodeLons[segmentEndNode];
            double lengthMeters = 0;
            for (int point = pointOffsets[segment] + 1; point < pointCount; point++)
                lengthMeters += distanceMeters(tempPointLats[point - 1], tempPointLons[point - 1], tempPointLats[point], tempPointLons[point]);
            segmentLengths[segment] = (float) lengthMeters;
            shapeOffsets[segment] = shapeCount;
            // Flag 0x10 adds shape samples: the start node value, zigzag deltas from it, then the
            // end node value, each cut to a short. Without this flag the segment gets no samples,
            // and heightAt returns NaN for it.
            if ((flagByte & 0x10) != 0) {
                final int shapePoints = readVarInt();
                final int neededShape = shapeCount + shapePoints + 2;
                if (neededShape > tempShapeValues.length)
                    tempShapeValues = Arrays.copyOf(tempShapeValues, neededShape * 3 / 2);
                int shapeValue = nodeValues[segmentStartNode];
                tempShapeValues[shapeCount++] = (short) shapeValue;
                for (int point = 0; point < shapePoints; point++, shapeCount++) {
                    shapeValue += readZigZagInt();
                    tempShapeValues[shapeCount] = (short) shapeValue;
                }
                tempShapeValues[shapeCount++] = (short) nodeValues[segmentEndNode];
            }
            // flag 8: one way, so only the start node links to it
            degree[segmentStartNode]++;
            if ((flagByte & 8) == 0) degree[segmentEndNode]++;
        }
        pointOffsets[segmentCount] = pointCount;
        shapeOffsets[segmentCount] = shapeCount;
        pointLats = Arrays.copyOf(tempPointLats, pointCount);
        pointLons = Arrays.copyOf(tempPointLons, pointCount);
        shapeValues = Arrays.copyOf(tempShapeValues, shapeCount);

        // Prefix sums of degree: degrees 2, 0, 1 give offsets 0, 2, 2, 3, and node n's entries lie
        // between offsets n and n+1.
        nodeSegmentOffsets = new int[nodeCount + 1];
        for (int node = 0; node < nodeCount; node++)
            nodeSegmentOffsets[node + 1] = nodeSegmentOffsets[node] + degree[node];
        nodeSegmentIndex = new int[nodeSegmentOffsets[nodeCount]];
        final int[] fillPointer = Arrays.copyOf(nodeSegmentOffsets, nodeCount);
        for (int segment = 0; segment < segmentCount; segment++) {
            // Each entry is segment*2 when leaving by the start node, or segment*2+1 at the end
            // node of a two-way segment. fillPointer advances each node's next write slot.
            nodeSegmentIndex[fillPointer[segmentStart[segment]]++] = segment * 2;
            if ((segmentFlags[segment] & 8) == 0)
                nodeSegmentIndex[fillPointer[segmentEnd[segment]]++] = segment * 2 + 1;
        }

        // The 16-byte grid header holds floats at offsets 0, 4 and 8 and the column count at
        // 14-15; bytes 12-13 are skipped.
        originX = Float.intBitsToFloat(readInt32(data, readPos));
        originY = Float.intBitsToFloat(readInt32(data, readPos + 4));
        cellSize = Float.intBitsToFloat(readInt32(data, readPos + 8));
        gridCols = (data[readPos + 14] & 0xFF) | (data[readPos + 15] & 0xFF) << 8;
        readPos += 16;
        final int cellCount = readVarInt();
        cellKeys = new int[cellCount]; cellOffsets = new int[cellCount + 1];
        int[] tempCellItems = new int[cellCount * 3];
        int cellItemCount = 0;
        int previousKey = 0;
        // Cell keys are delta-coded, so they ascend, which the binarySearch in nearestSegment
        // needs. Segment ids within a cell are delta-coded from 0.
        for (int cell = 0; cell < cellCount; cell++) {
            previousKey += readVarInt();
            cellKeys[cell] = previousKey;
            cellOffsets[cell] = cellItemCount;
            final int itemsInCell = readVarInt();
            if (cellItemCount + itemsInCell > tempCellItems.length)
                tempCellItems = Arrays.copyOf(tempCellItems, (cellItemCount + itemsInCell) * 3 / 2);
            int previousSegment = 0;
            for (int item = 0; item < itemsInCell; item++, cellItemCount++) {
                previousSegment += readVarInt();
                tempCellItems[cellItemCount] = previousSegment;
            }
        }
        cellOffsets[cellCount] = cellItemCount;
        cellItems = Arrays.copyOf(tempCellItems, cellItemCount);

        nameCount = readVarInt();
        names = new String[nameCount]; altNames = new String[nameCount];
        flags = new boolean[nameCount];
        populations = new int[nameCount]; placeLats = new int[nameCount]; placeLons = new int[nameCount];
        placeNodes = new int[nameCount]; placeNodeDistances = new int[nameCount];
        // Each place holds two length-prefixed UTF-8 names and a flag byte in which only 1 counts
        // as true. Then come a population, absolute zigzag coordinates, a node and a distance.
        for (int entry = 0; entry < nameCount; entry++) {
            int length = readVarInt();
            names[entry] = new String(data, readPos, length, StandardCharsets.UTF_8); readPos += length;
            length = readVarInt();
            altNames[entry] = new String(data, readPos, length, StandardCharsets.UTF_8); readPos += length;
            flags[entry] = (data[readPos++] & 0xFF) == 1;
            populations[entry] = readVarInt(); placeLats[entry] = readZigZagInt();
            placeLons[entry] = readZigZagInt(); placeNodes[entry] = readVarInt();
            placeNodeDistances[entry] = readVarInt();
        }
        // Frees the inflated bytes; readVarInt and readZigZagInt fail after this point because
        // they read data.
        data = null;
    }

    // shape values are stored in quarter units
    public final double heightAt(final int segment, final double meters) {
        final int firstSample = shapeOffsets[segment];
        final int samples = shapeOffsets[segment + 1] - firstSample;
        if (samples < 2) return NO_SAMPLE;
        final double length = Math.max(segmentLengths[segment], 0.01);
        final double scaled = Math.max(0, Math.min(samples - 1, meters / (length / (samples - 1))));
        final int leftIndex = Math.min(samples - 2, (int) scaled);
        final double fraction = scaled - leftIndex;
        return ((1 - fraction) * shapeValues[firstSample + leftIndex]
                + fraction * shapeValues[firstSample + leftIndex + 1]) / 4.0;
    }

    public final RoadMatch nearestSegment(final double lat, final double lon, final double heading, final double radiusM) {
        // Latitude is measured against originX and longitude against originY. The key x*gridCols+y
        // must match how cellKeys were written, and only the 3x3 block of cells around this one is
        // searched.
        final double rawCellX = (lat - originX) / cellSize, rawCellY = (lon - originY) / cellSize;
        final int cellX = (int) rawCellX, cellY = (int) rawCellY;
        final double cosLat = Math.cos(Math.toRadians(lat));
        // Points are projected to metres east (x) and north (y) of the query point, with cosLat
        // shrinking longitude.
        final double degToMeters = Math.toRadians(1e-5) * EARTH_RADIUS_METERS;
        // A segment listed in several neighbouring cells is scored only once.
        final HashSet<Integer> considered = new HashSet<>();
        RoadMatch best = null;
        double bestScore = Double.MAX_VALUE;
        for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) {
            final int key = (cellX + dx) * gridCols + cellY + dy;
            final int slot = Arrays.binarySearch(cellKeys, key);
            if (slot < 0) continue;
            for (int n = cellOffsets[slot]; n < cellOffsets[slot + 1]; n++) {
                final int segment = cellItems[n];
                if (!considered.add(segment)) continue;
                double distanceAlong = 0;
                for (int point = pointOffsets[segment]; point + 1 < pointOffsets[segment + 1]; point++) {
                    final double ax = (pointLons[point] / 1e5 - lon) * cosLat * degToMeters * 1e5,
                            ay = (pointLats[point] / 1e5 - lat) * degToMeters * 1e5,
                            bx = (pointLons[point + 1] / 1e5 - lon) * cosLat * degToMeters * 1e5,
                            by = (pointLats[point + 1] / 1e5 - lat) * degToMeters * 1e5;
                    final double dirX = bx - ax, dirY = by - ay, segmentSquared = dirX * dirX + dirY * dirY;
                    // This is the closest point on the piece as a fraction clamped to 0..1; a
                    // zero-length piece uses its start.
                    final double progress = segmentSquared == 0 ? 0
                            : Math.max(0, Math.min(1, -(ax * dirX + ay * dirY) / segmentSquared));
                    final double distance = Math.hypot(ax + progress * dirX, ay + progress * dirY),
                            segmentLength = Math.sqrt(segmentSquared);
                    if (distance <= radiusM) {
                        // Gives the compass bearing of the piece, clockwise from north.
                        final double bearing = (Math.toDegrees(Math.atan2(dirX, dirY)) + 360) % 360;
                        double score = distance;
                        boolean forward = true;
                        // With a NaN heading, score is the plain distance and forward stays true.
                        if (!Double.isNaN(heading)) {
                            // Folds the angle gap into 0..180, so bearing 350 and heading 10 give
                            // 20.
                            final double difference = Math.abs(((bearing - heading) % 360 + 540) % 360 - 180);
                            // A two-way segment accepts either direction: forward records which
                            // way, and the penalty is 0.3 per degree from the nearer direction, so
                            // a gap of 170 adds 3.
                            if ((segmentFlags[segment] & 8) == 0) {
                                forward = difference <= 90;
                                score += Math.min(difference, 180 - difference) * 0.3;
                            } else score += difference > 60 ? 1E06 : difference * 0.3;
                        }
                        if (score < bestScore) {
                            if (best == null) best = new RoadMatch();
                            // The distance along is the projected length of earlier pieces plus
                            // the part into this one. It is clamped below to the stored segment
                            // length, which comes from distanceMeters instead.
                            best.wayIndex = segment; best.distance = distanceAlong + progress * segmentLength;
                            best.forward = forward; bestScore = score;
                        }
                    }
                    distanceAlong += segmentLength;
                }
            }
        }
        if (best == null || bestScore >= 1E06) return null;
        best.distance = Math.min(best.distance, segmentLengths[best.wayIndex]);
        return best;
    }

    public final String roadName(final int place) {
        // names is used for Arabic or Persian, or when altNames is empty.
        return Strings.arabic || Strings.persian || altNames[place].isEmpty() ? names[place] : altNames[place];
    }

    /**
     * Takes the low three bits; bit 3 marks one-way and bit 4 marks shape samples.
     */
    public final int roadClass(final int segment) { return segmentFlags[segment] & 7; }

    public final int readVarInt() {
        int value = 0, shift = 0, next;
        // Reads seven bits per byte, low group first, while the top bit is set: 0xAC 0x02 gives 44
        // + 2*128 = 300.
        do { next = data[readPos++] & 0xFF; value |= (next & 0x7F) << shift; shift += 7; } while (next >= 0x80);
        return value;
    }

    /**
     * Zigzag decoding turns 0, 1, 2, 3 into 0, -1, 1, -2.
     */
    public final int readZigZagInt() { final int raw = readVarInt(); return (raw >>> 1) ^ -(raw & 1); }
}
