-- SPO_MODE seed: a cargo tariff of this transport node, actual since 2020-01-01 and confirmed by
-- transport and broker (the insurer's confirmation is in insurance_tariff_confirmation.sql).
INSERT INTO tariff (key, transport_msp, insurance_type, created_date_time, actual_start_date,
                    cooling_off_period, confirmed_zunami_date_time, confirmed_zunami,
                    confirmed_transport_date_time, confirmed_transport, dangerous_region_ratio,
                    use_declared_value_calculation, declared_value_ratio, declared_value_limit,
                    use_fixed_price, fixed_price, use_scoring, correction_ratio,
                    use_insurance_sum_as_provided, extra_data, channel_name, block_number)
VALUES ('tariff-cargo-1', 'TransportMSP', 'cargo', '2020-01-01 00:00:00', '2020-01-01',
        1, '2020-01-01 00:00:00', true,
        '2020-01-01 00:00:00', true, 1,
        false, 0, 0,
        false, 0, false, 1,
        false, '{}', 'control-channel', 0)
ON CONFLICT (key, transport_msp, insurance_type) DO NOTHING;
