create table oa_bill_owner
(
id int identity not null,
bill_id int null,
user_id int null,
primary key (id)
)
