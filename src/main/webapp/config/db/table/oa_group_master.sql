create table oa_group_master
(
id int identity not null,
group_id int null,
user_id int null,
ismaster int null,
primary key (id)
)
