-- SPO_MODE seed: every invoice of this transport node goes to the one insurer (read by the fake
-- calculator, /api/fake-calc).
INSERT INTO distribution_settings (uid, transport_msp, distribution, created_date_time, updated_date_time,
                                   actual_start_date, channel_name, block_number)
VALUES ('11111111-1111-1111-1111-111111111111', 'TransportMSP',
        '{"InsuranceMSP": {"distributionRatio": 1.0, "priceCalculationCallRatio": 1.0}}',
        '2020-01-01 00:00:00', '2020-01-01 00:00:00', '2020-01-01', 'control-channel', 0)
ON CONFLICT (uid) DO NOTHING;
